/*
 * A user with the id of the chat room shared with them.
 */
package com.evlalor.chatapp.model;

public class Friend extends User {
    public String idRoom;
}

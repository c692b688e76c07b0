/*
 * A user's plain fields; for the signed-in user MainActivity sets only id.
 */
package com.evlalor.chatapp.model;

public class User {
    public String id;
    public String name;
    public String email;
    public String avatar;
}

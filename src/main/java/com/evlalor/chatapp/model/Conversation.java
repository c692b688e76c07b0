/*
 * One room's messages; the getter returns the live list, changed in place.
 */
package com.evlalor.chatapp.model;

import java.util.ArrayList;

public class Conversation {
    private final ArrayList<Message> listMessageData = new ArrayList<>();

    public ArrayList<Message> getListMessageData() {
        return listMessageData;
    }
}

package com.evlalor.chatapp.shared;

public class Constant {
    public static final String INTENT_KEY_CHAT_FRIEND = "friendname";
    public static final String INTENT_KEY_CHAT_ID = "friendid";
    public static final String INTENT_KEY_CHAT_ROOM_ID = "roomid";
    /** The signed-in user's id, handed to the launcher by sign-in. */
    public static final String INTENT_KEY_USER_ID = "userid";
}

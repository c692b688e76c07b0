/*
 * Wraps a friend list: the getter returns the live list for callers to fill, and getListFriendID
 * copies the ids out in list order.
 */
package com.evlalor.chatapp.model;

import java.util.ArrayList;

public class ListFriend {
    private final ArrayList<Friend> listFriend = new ArrayList<>();

    public ArrayList<Friend> getListFriend() {
        return listFriend;
    }

    public ArrayList<String> getListFriendID() {
        ArrayList<String> listFriendID = new ArrayList<>();
        for (Friend friend : listFriend) listFriendID.add(friend.id);
        return listFriendID;
    }
}

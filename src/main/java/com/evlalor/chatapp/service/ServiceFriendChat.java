/*
 * On creation it notes the start time, creates a notification channel and attaches one
 * RoomListener per friend read from FriendDB, each on chats/<room id>. Each child added to a room
 * is read as a message map; ones older than the start time or sent by the signed-in user are
 * dropped, and the rest raise a notification titled with the friend's name. onDestroy detaches
 * every listener it attached.
 */
package com.evlalor.chatapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.database.FriendDB;
import com.evlalor.chatapp.model.Friend;
import com.evlalor.chatapp.shared.SharedInstance;
import com.evlalor.chatapp.util.EncryptUtil;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs while no chat is open: listens to the room of each friend in FriendDB and tells of each
 * message that a friend sends after it started.
 */
public class ServiceFriendChat extends Service {
    private static final String CHANNEL_ID = "friend_chat";

    private final ArrayList<RoomListener> roomListeners = new ArrayList<>();
    private NotificationManager notificationManager;
    /**
     * Set in onCreate before any listener is attached, so every message compared against it sees
     * the final value.
     */
    private long startTime;

    private class RoomListener implements ChildEventListener {
        final Friend friend;
        final DatabaseReference room;

        RoomListener(Friend friend) {
            this.friend = friend;
            room = FirebaseDatabase.getInstance().getReference("chats/" + friend.idRoom);
            // Attaching the listener makes Firebase report every existing child through
            // onChildAdded first, then new ones as they arrive.
            room.addChildEventListener(this);
        }

        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            HashMap mapMessage = (HashMap) dataSnapshot.getValue();
            // The timestamp check turns that replay of old messages into a no-op. Example: started
            // at 1000, a message stamped 999 is skipped, one stamped 1000 notifies.
            if ((Long) mapMessage.get("timestamp") < startTime || SharedInstance.userSelf.id.equals(mapMessage.get("idSender")))
                return;
            long type = (Long) mapMessage.get("type");
            String text = type == 2 ? getString(R.string.text_audio_message)
                    : type == 3 ? getString(R.string.text_image_message)
                    : EncryptUtil.getInstance(ServiceFriendChat.this).decryptMsg((String) mapMessage.get("text"));
            // Using the room id's hash as notification id means a newer message from the same room
            // replaces the earlier notification instead of adding another.
            notificationManager.notify(friend.idRoom.hashCode(), new Notification.Builder(ServiceFriendChat.this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(friend.name)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build());
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not make a second one, so this is
        // harmless on every restart.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.text_friend_chat_channel), NotificationManager.IMPORTANCE_DEFAULT));
        // The friend list is read once here; friends added to FriendDB later get no listener until
        // the service is created again.
        for (Friend friend : FriendDB.getInstance(this).getListFriend().getListFriend())
            roomListeners.add(new RoomListener(friend));
    }

    @Override
    public void onDestroy() {
        for (RoomListener roomListener : roomListeners)
            roomListener.room.removeEventListener(roomListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

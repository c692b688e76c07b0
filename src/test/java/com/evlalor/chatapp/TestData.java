/*
 * Seeds the Firebase database with users, posts and encrypted chat messages, reads paths back
 * synchronously, and launches MainActivity as the signed-in user SELF. Listener callbacks arrive
 * on the main looper, so say(), snapshot() and startMain() drain it with idle() before they
 * return. Users are stored under a key such as uid_anna that differs from their id field such as
 * anna02: posts point at authors by key, while friend entries and chat rooms use ids. Tests call
 * reset() first so each starts from an empty tree.
 */
package com.evlalor.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.evlalor.chatapp.activity.main.MainActivity;
import com.evlalor.chatapp.model.Message;
import com.evlalor.chatapp.model.User;
import com.evlalor.chatapp.shared.Constant;
import com.evlalor.chatapp.shared.SharedInstance;
import com.evlalor.chatapp.util.EncryptUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Data in the Firebase stand-in, and the app started as its users start it. */
public class TestData {
    public static final String SELF = "me01";

    /**
     * Root reference of the default database; every helper builds its paths from here.
     */
    public static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** An empty database, and the signed-in user SELF. */
    public static void reset() {
        // Wipes the whole tree, so data written by an earlier test cannot leak into the next.
        db().setValue(null);
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // The signed-in user is set directly, so code that reads it sees id SELF without any
        // sign-in; its user record is stored under key uid_me.
        SharedInstance.userSelf = new User();
        SharedInstance.userSelf.id = SELF;
        user("uid_me", SELF, "Me");
    }

    public static void user(String key, String id, String name) {
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", name);
        user.put("email", id + "@mail.test");
        db().child("users/" + key).setValue(user);
    }

    /**
     * Every post gets 3 likes and 1 dislike, and commentsID is c plus the key, so comments for p04
     * live under messages/cp04; userKey is the author's users key, not the author's id.
     */
    public static void post(String key, String userKey, long time, long type) {
        HashMap<String, Object> post = new HashMap<>();
        post.put("content", "post " + key);
        post.put("numlikes", 3);
        post.put("numdislikes", 1);
        post.put("date", time);
        post.put("userID", userKey);
        post.put("commentsID", "c" + key);
        post.put("postype", type);
        db().child("posts/" + key).setValue(post);
    }

    /** A message as the app writes it, by sender to room. */
    public static void say(String room, String sender, String text, long type) {
        Message message = new Message();
        message.idSender = sender;
        message.idReceiver = room;
        // Encrypted with the same EncryptUtil the app uses, so the app can decrypt it back.
        message.text = EncryptUtil.getInstance(RuntimeEnvironment.getApplication()).encryptMsg(text);
        message.timestamp = System.currentTimeMillis();
        message.type = type;
        // push() makes a generated key, and such keys sort in the order they were made, so
        // messages read back oldest first.
        db().child("chats/" + room).push().setValue(message);
        idle();
    }

    public static DataSnapshot snapshot(String path) {
        // A one-element array because the anonymous listener cannot assign a local variable; it
        // stays null if the read is cancelled.
        final DataSnapshot[] result = new DataSnapshot[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The callback runs on the main looper, so without idling here result[0] would still be
        // null.
        idle();
        return result[0];
    }

    /** An installed activity that answers an intent. */
    public static ResolveInfo app(String name) {
        // Package and activity name are both set to name, e.g. app("browser"), which is enough for
        // the package manager to report one resolver.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = name;
        app.activityInfo.name = name;
        return app;
    }

    /**
     * Runs every task queued on the main looper, including database callbacks and posted UI work.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(Constant.INTENT_KEY_USER_ID, SELF);
        // setup() drives create, start and resume; the extra tells MainActivity which user id is
        // signed in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }
}

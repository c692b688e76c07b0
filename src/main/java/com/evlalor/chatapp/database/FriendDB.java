/*
 * An SQLite helper for one table, friend, keyed by id. getInstance hands out a shared helper,
 * addFriend writes a row, and getListFriend reads every row back into a ListFriend.
 */
package com.evlalor.chatapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlalor.chatapp.model.Friend;
import com.evlalor.chatapp.model.ListFriend;

/**
 * The friends of the signed-in user, kept on the device. A friend's id is stored once.
 */
public class FriendDB extends SQLiteOpenHelper {
    private static FriendDB instance;
    private final Context context;

    private FriendDB(Context context) {
        super(context, "friend.db", null, 1);
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized FriendDB getInstance(Context context) {
        // The stored context is the application context, so callers from an activity and a service
        // map to the same helper; only a different application context replaces it, closing the
        // old one first.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) instance.close();
            instance = new FriendDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE friend (id TEXT PRIMARY KEY, name TEXT, email TEXT, avatar TEXT, idRoom TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addFriend(Friend friend) {
        ContentValues values = new ContentValues();
        values.put("id", friend.id);
        values.put("name", friend.name);
        values.put("email", friend.email);
        values.put("avatar", friend.avatar);
        values.put("idRoom", friend.idRoom);
        // CONFLICT_IGNORE keeps the first row for an id: adding the same id again, even with a new
        // name or room, changes nothing and raises no error.
        getWritableDatabase().insertWithOnConflict("friend", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ListFriend getListFriend() {
        ListFriend listFriend = new ListFriend();
        // No ORDER BY is given, so row order is SQLite's; try-with-resources closes the cursor
        // even if a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query("friend", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Friend friend = new Friend();
                friend.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                friend.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                friend.email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                friend.avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar"));
                friend.idRoom = cursor.getString(cursor.getColumnIndexOrThrow("idRoom"));
                listFriend.getListFriend().add(friend);
            }
        }
        return listFriend;
    }
}

/*
 * Stores Post objects in one SQLite table, post, whose columns match Post's fields one for one.
 * addPost appends a row, getListPost reads all rows back and sorts them newest first, and dropDB
 * empties the table. getInstance shares one helper the same way FriendDB does.
 */
package com.evlalor.chatapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlalor.chatapp.model.Post;
import com.evlalor.chatapp.util.ComparePostUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The timeline's posts, kept on the device so that the timeline shows without the network.
 */
public class PostDB extends SQLiteOpenHelper {
    private static PostDB instance;
    private final Context context;

    private PostDB(Context context) {
        super(context, "post.db", null, 1);
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized PostDB getInstance(Context context) {
        // Any caller's context resolves to the application context, so activities and services get
        // the same helper; a new one is made only when that context differs, after closing the old
        // one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) instance.close();
            instance = new PostDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key, so nothing stops two rows holding the same post.
        db.execSQL("CREATE TABLE post (avatar TEXT, username TEXT, userID TEXT, date TEXT, ltime INTEGER,"
                + " content TEXT, numlikes INTEGER, numdislikes INTEGER, commentsNum INTEGER, postType INTEGER,"
                + " userRefID TEXT, commentsID TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addPost(Post post) {
        ContentValues values = new ContentValues();
        values.put("avatar", post.avatar);
        values.put("username", post.username);
        values.put("userID", post.userID);
        values.put("date", post.date);
        values.put("ltime", post.ltime);
        values.put("content", post.content);
        values.put("numlikes", post.numlikes);
        values.put("numdislikes", post.numdislikes);
        values.put("commentsNum", post.commentsNum);
        values.put("postType", post.postType);
        values.put("userRefID", post.userRefID);
        values.put("commentsID", post.commentsID);
        // A plain insert: adding the same post twice stores it twice, and the returned row id is
        // not checked.
        getWritableDatabase().insert("post", null, values);
    }

    /**
     * The stored posts in the order the timeline shows them (ComparePostUtil's).
     */
    public ArrayList<Post> getListPost() {
        ArrayList<Post> listPost = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("post", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Post post = new Post();
                post.avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar"));
                post.username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                post.userID = cursor.getString(cursor.getColumnIndexOrThrow("userID"));
                post.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                // Counts and ltime are INTEGER columns read back as long; commentsNum alone is
                // read as int, matching its Post field.
                post.ltime = cursor.getLong(cursor.getColumnIndexOrThrow("ltime"));
                post.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                post.numlikes = cursor.getLong(cursor.getColumnIndexOrThrow("numlikes"));
                post.numdislikes = cursor.getLong(cursor.getColumnIndexOrThrow("numdislikes"));
                post.commentsNum = cursor.getInt(cursor.getColumnIndexOrThrow("commentsNum"));
                post.postType = cursor.getLong(cursor.getColumnIndexOrThrow("postType"));
                post.userRefID = cursor.getString(cursor.getColumnIndexOrThrow("userRefID"));
                post.commentsID = cursor.getString(cursor.getColumnIndexOrThrow("commentsID"));
                listPost.add(post);
            }
        }
        // The query asks for no order, so sorting here is what gives the timeline order: ltimes
        // 100, 300, 200 come back as 300, 200, 100.
        Collections.sort(listPost, new ComparePostUtil());
        return listPost;
    }

    public void dropDB() {
        // Deletes every row but keeps the table, so addPost works straight after.
        getWritableDatabase().delete("post", null, null);
    }
}

package com.evlalor.chatapp.model;

public class Post {
    public String avatar;
    public String username;
    public String userID;
    /** ltime as a readable date. */
    public String date;
    public long ltime;
    public String content;
    public long numlikes;
    public long numdislikes;
    public int commentsNum;
    /** 1 image, 2 video, 3 text. */
    public long postType;
    /** The key of the author's node under users. */
    public String userRefID;
    public String commentsID;
}

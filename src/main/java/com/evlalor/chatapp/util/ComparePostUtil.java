/*
 * Sorts posts by ltime, largest first.
 */
package com.evlalor.chatapp.util;

import com.evlalor.chatapp.model.Post;

import java.util.Comparator;

/**
 * Newest post first.
 */
public class ComparePostUtil implements Comparator<Post> {
    @Override
    public int compare(Post first, Post second) {
        // Swapped arguments reverse the order: ltimes 5 and 9 put 9 first.
        return Long.compare(second.ltime, first.ltime);
    }
}

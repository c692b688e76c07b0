/*
 * Static holder of the signed-in user, null until MainActivity sets it.
 */
package com.evlalor.chatapp.shared;

import com.evlalor.chatapp.model.User;

public class SharedInstance {
    /** The signed-in user. */
    public static User userSelf;
}

/*
 * Starts or stops ServiceFriendChat by explicit intent; starting it while it runs calls no second
 * onCreate, so listeners are not doubled.
 */
package com.evlalor.chatapp.service;

import android.content.Context;
import android.content.Intent;

public class ServiceUtils {
    public static void startServiceFriendChat(Context context) {
        context.startService(new Intent(context, ServiceFriendChat.class));
    }

    public static void stopServiceFriendChat(Context context) {
        context.stopService(new Intent(context, ServiceFriendChat.class));
    }
}

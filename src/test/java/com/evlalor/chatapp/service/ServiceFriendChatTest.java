/*
 * Robolectric test that ServiceFriendChat posts a notification for a friend's new message only
 * while the service runs. A friend with a room is stored in FriendDB, messages are written through
 * TestData.say, and the shadow of the NotificationManager lists what was posted before and after
 * the service is stopped and destroyed.
 */
package com.evlalor.chatapp.service;

import static com.evlalor.chatapp.TestData.idle;
import static com.evlalor.chatapp.TestData.say;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.evlalor.chatapp.TestData;
import com.evlalor.chatapp.database.FriendDB;
import com.evlalor.chatapp.model.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceFriendChatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void tellsOfFriendsNewMessagesOnlyWhileRunning() {
        TestData.reset();
        Friend friend = new Friend();
        friend.id = "anna02";
        friend.name = "Anna";
        friend.idRoom = "room9";
        FriendDB.getInstance(app).addFriend(friend);
        // Written before the service starts, so it must not produce a notification.
        say("room9", "anna02", "sent before", 1);

        ServiceUtils.startServiceFriendChat(app);
        // Under Robolectric, starting a service only records the intent, so the service is built
        // from that intent and started by hand on the next line.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<ServiceFriendChat> service = Robolectric.buildService(ServiceFriendChat.class, started).create().startCommand(0, 1);
        idle();
        // The user's own message comes first, and the assertion below requires that only Anna's
        // message is notified.
        say("room9", TestData.SELF, "own message", 1);
        say("room9", "anna02", "are you there?", 1);

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Anna", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ServiceUtils.stopServiceFriendChat(app);
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // Clears the earlier notification, so any notification after destroy would be counted on
        // its own.
        app.getSystemService(NotificationManager.class).cancelAll();
        say("room9", "anna02", "hello?", 1);
        // With the service destroyed, Anna's new message must produce no notification.
        assertEquals(0, notifications().size());
    }
}

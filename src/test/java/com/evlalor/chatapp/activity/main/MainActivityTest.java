/*
 * Robolectric tests of how MainActivity starts. With a signed-in user id, it shows a ListView in
 * the friend container, the post RecyclerView and a visible float button, and it starts
 * ServiceFriendChat. The post list is still built after the activity is recreated. Without a user,
 * the activity finishes and shows a toast.
 */
package com.evlalor.chatapp.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.TestData;
import com.evlalor.chatapp.service.ServiceFriendChat;
import com.evlalor.chatapp.shared.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        // Runs before each test, so every test begins from whatever TestData.reset leaves.
        TestData.reset();
    }

    @Test
    public void startsWithFriendsTimelineAndFloatButton() {
        MainActivity activity = TestData.startMain();

        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.friendContainer)).getChildAt(0) instanceof ListView);
        assertTrue(activity.findViewById(R.id.recycleListPost) instanceof RecyclerView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatButton).getVisibility());
        // getNextStartedService takes the oldest started-service intent still queued on the shadow
        // application, so ServiceFriendChat must be the first service started.
        assertEquals(ServiceFriendChat.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void recreatedScreenMakesItsFragmentsAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constant.INTENT_KEY_USER_ID, TestData.SELF);
        // setup() carries the activity to the resumed, visible state, and recreate() then destroys
        // it and builds a new one, so get() returns the new instance and its views are the ones
        // checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().recreate().get();

        assertTrue(activity.findViewById(R.id.recycleListPost) instanceof RecyclerView);
    }

    @Test
    public void finishesWithoutSignedInUser() {
        // Built with no intent extras, so no user id reaches the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.text_need_user), ShadowToast.getTextOfLatestToast());
    }
}

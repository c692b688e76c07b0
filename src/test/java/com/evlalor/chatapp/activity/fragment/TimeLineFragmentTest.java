/*
 * Exercises the timeline fragment inside MainActivity against data seeded through TestData:
 * loading the newest twenty posts, the local PostDB cache, pull to refresh, adding a post's author
 * as a friend, opening the Evlalor app or its store page, and opening a chat from the friend list.
 * setUp() resets the database and adds Anna and Ben; each test then seeds posts, starts
 * MainActivity, checks the timeline by binding fresh view holders and answers AlertDialogs through
 * their positive button. Launched activities are read back from the application shadow in the
 * order they were started.
 */
package com.evlalor.chatapp.activity.fragment;

import static com.evlalor.chatapp.TestData.db;
import static com.evlalor.chatapp.TestData.idle;
import static com.evlalor.chatapp.TestData.post;
import static com.evlalor.chatapp.TestData.snapshot;
import static com.evlalor.chatapp.TestData.startMain;
import static com.evlalor.chatapp.TestData.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.TestData;
import com.evlalor.chatapp.activity.main.MainActivity;
import com.evlalor.chatapp.database.FriendDB;
import com.evlalor.chatapp.database.PostDB;
import com.evlalor.chatapp.model.Friend;
import com.evlalor.chatapp.model.ListFriend;
import com.evlalor.chatapp.shared.Constant;
import com.evlalor.chatapp.util.DateUtil;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class TimeLineFragmentTest {
    /**
     * Set by each test from startMain(); the view helpers below read from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Every test starts from an empty tree with SELF signed in.
        TestData.reset();
        // Keys differ from ids: posts refer to uid_anna, friend entries to anna02.
        user("uid_anna", "anna02", "Anna");
        user("uid_ben", "ben03", "Ben");
    }

    /** Posts p00 to p20 by Anna; p(i) has time (5 i mod 21) s and type i mod 4. */
    private void twentyOnePosts() {
        // Because 5 and 21 share no factor, the times 5 i mod 21 hit each of 0 to 20 s once: p04
        // gets 20 s (newest), p08 19 s, p12 18 s, p17 1 s and p00 0 s, so p00, both oldest and
        // first by key, is the one of 21 left out.
        for (int i = 0; i <= 20; i++)
            post(String.format("p%02d", i), "uid_anna", (5 * i % 21) * 1000L, i % 4);
        // Two comments under cp04, the commentsID of p04, give the first post a comment count of
        // 2.
        db().child("messages/cp04/m1").setValue("nice");
        db().child("messages/cp04/m2").setValue("great");
    }

    private RecyclerView timeline() {
        return activity.findViewById(R.id.recycleListPost);
    }

    private ListView friendList() {
        // The friend list is expected as the first child of friendContainer.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.friendContainer)).getChildAt(0);
    }

    private ItemPostViewHolder bind(int position) {
        RecyclerView recyclerView = timeline();
        // A new holder bound straight through the adapter, so any position can be checked whether
        // or not it is laid out on screen; view type 0 is passed for every position.
        ItemPostViewHolder holder = (ItemPostViewHolder) recyclerView.getAdapter().createViewHolder(recyclerView, 0);
        recyclerView.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    private String dialogMessage() {
        // Reads the newest AlertDialog, so it must be called after the dialog under test has been
        // shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void confirm() {
        // Clicks the positive button of the newest dialog and idles, so the database work it
        // starts and any dialog reporting the outcome are done before the next assert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void firstLoadShowsTwentyNewestKeysNewestFirstAndCachesThem() {
        twentyOnePosts();
        activity = startMain();

        // 21 posts were seeded and 20 are shown.
        assertEquals(20, timeline().getAdapter().getItemCount());
        ItemPostViewHolder first = bind(0);
        assertEquals("post p04", first.contentView.getText().toString());
        assertEquals("Anna", first.nameView.getText().toString());
        // p04's time is 20 s, i.e. 20000 ms, formatted the way the app formats it.
        assertEquals(DateUtil.convertDateString(20000L), first.dateView.getText().toString());
        assertEquals("3", first.likesView.getText().toString());
        assertEquals("1", first.dislikesView.getText().toString());
        assertEquals("2", first.commentsView.getText().toString());
        assertEquals("post p08", bind(1).contentView.getText().toString());
        // Position 19 is the oldest post shown, p17 at 1 s.
        assertEquals("post p17", bind(19).contentView.getText().toString());
        // p04 is type 0, p08 type 0, p12 type 0: no icon; p01 (time 5 s, position 15) is an image.
        assertNull(first.viewType.getBackground());
        assertEquals(R.drawable.icon_type_image, shadowOf(bind(15).viewType.getBackground()).getCreatedFromResId());
        // Position k holds the post at 20 - k s: position 10 is p02 (type 2, video) and position 5
        // is p03 (type 3, text).
        assertEquals(R.drawable.icon_type_video, shadowOf(bind(10).viewType.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.icon_type_text, shadowOf(bind(5).viewType.getBackground()).getCreatedFromResId());
        // Loading has finished, so the refresh spinner is off.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // The twenty shown posts were also written to the local cache.
        assertEquals(20, PostDB.getInstance(activity).getListPost().size());
    }

    @Test
    public void postOfRemovedAuthorIsLeftOutAndTheRestShown() {
        // uid_gone has no users entry, so its author lookup finds nothing; p1 is the newer post,
        // yet it must neither appear nor stop the load from finishing.
        post("p1", "uid_gone", 2000L, 1);
        post("p2", "uid_ben", 1000L, 1);
        activity = startMain();

        assertEquals(1, timeline().getAdapter().getItemCount());
        assertEquals("Ben", bind(0).nameView.getText().toString());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void secondStartShowsCachedPostsWithoutNetwork() {
        twentyOnePosts();
        // The first start fills PostDB; its activity is not kept.
        startMain();
        // With the posts gone from the database, the second start can only show them from the
        // cache.
        db().child("posts").setValue(null);

        activity = startMain();

        assertEquals(20, timeline().getAdapter().getItemCount());
        assertEquals("post p04", bind(0).contentView.getText().toString());
        assertEquals("post p17", bind(19).contentView.getText().toString());
    }

    @Test
    public void pullToRefreshClearsCachesAndFetchesAgain() {
        twentyOnePosts();
        activity = startMain();
        // A non-null friend list is planted so the refresh can be seen clearing it.
        ListPostAdapter.listFriend = new ListFriend();
        // p21 by Ben at 99 s is newer than every seeded post, so after refresh it must come first.
        post("p21", "uid_ben", 99000L, 3);

        ((TimeLineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.timelineContainer)).onRefresh();
        idle();

        assertNull(ListPostAdapter.listFriend);
        assertEquals(20, timeline().getAdapter().getItemCount());
        assertEquals("Ben", bind(0).nameView.getText().toString());
        // The cache was rewritten: 22 posts now exist, the newest 20 run from p21 down to the post
        // at 2 s, so p17 and p00 drop out.
        assertEquals("post p21", PostDB.getInstance(activity).getListPost().get(0).content);
        assertEquals(20, PostDB.getInstance(activity).getListPost().size());
    }

    @Test
    public void avatarAddsAuthorAsFriendOnBothSidesOnce() {
        post("p1", "uid_anna", 1000L, 1);
        // Anna already lists SELF, so adding her must not add a second entry on her side.
        db().child("friends/anna02/k1").setValue(TestData.SELF);
        activity = startMain();

        // Tapping the author's avatar asks whether to add them, naming the author in the message.
        bind(0).avatarView.performClick();
        assertTrue(dialogMessage().contains("Anna"));
        confirm();

        assertEquals(activity.getString(R.string.text_add_friend_success), dialogMessage());
        // SELF's list gains exactly one child, whose value is Anna's id.
        DataSnapshot own = snapshot("friends/" + TestData.SELF);
        assertEquals(1, own.getChildrenCount());
        assertEquals("anna02", own.getChildren().iterator().next().getValue());
        assertEquals(1, snapshot("friends/anna02").getChildrenCount());
        Friend friend = FriendDB.getInstance(activity).getListFriend().getListFriend().get(0);
        assertEquals("anna02", friend.id);
        // The room id is the decimal hashCode of the two ids joined, friend's id first.
        assertEquals("" + ("anna02" + TestData.SELF).hashCode(), friend.idRoom);
        // The friend list view picks up the new friend.
        assertEquals(1, friendList().getAdapter().getCount());

        // Adding the same author again is refused with the already-added message and writes
        // nothing.
        bind(0).avatarView.performClick();
        confirm();

        assertEquals(activity.getString(R.string.text_added_friend_format, "Anna"), dialogMessage());
        assertEquals(1, snapshot("friends/" + TestData.SELF).getChildrenCount());
    }

    @Test
    public void addFriendRefusesOwnIdAndUnknownId() {
        // p1 is by SELF and newer, so position 0 is SELF's own post and position 1 is Ben's.
        post("p1", "uid_me", 2000L, 1);
        post("p2", "uid_ben", 1000L, 1);
        activity = startMain();

        bind(0).avatarView.performClick();
        confirm();
        // Adding oneself is refused as an invalid id.
        assertEquals(activity.getString(R.string.text_id_not_valid), dialogMessage());

        // Ben's user record is removed after the timeline has loaded, so the lookup made on
        // confirm finds no user.
        db().child("users/uid_ben").setValue(null);
        bind(1).avatarView.performClick();
        confirm();
        assertEquals(activity.getString(R.string.text_id_not_found), dialogMessage());

        // Neither refusal wrote any friend entry or cached friend.
        assertNull(snapshot("friends").getValue());
        assertEquals(0, FriendDB.getInstance(activity).getListFriend().getListFriend().size());
    }

    @Test
    public void postAndFloatButtonOpenEvlalorAppOrItsStorePage() {
        post("p1", "uid_anna", 1000L, 1);
        activity = startMain();
        // The package name comes from resources, so the expected links follow whatever value it is
        // set to.
        String packageName = activity.getString(R.string.text_evlalor_package_name);

        // Tapping a post asks to open its detail in Evlalor.
        bind(0).container.performClick();
        assertEquals(activity.getString(R.string.text_confirm_open_evlalor_detail), dialogMessage());
        confirm();
        // Nothing is installed and started activities are not yet checked for a resolver, so the
        // store link is the one started.
        assertEquals(Uri.parse("market://details?id=" + packageName), nextStartedActivity().getData());

        // No store app: the web page.
        Uri web = Uri.parse(activity.getString(R.string.text_playstore_url) + packageName);
        // Only a browser answers the web link; with checkActivities on, starting an intent nothing
        // answers throws, so the market link fails and the web page must be opened instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), TestData.app("browser"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The float button runs the same flow with its own confirmation text.
        activity.findViewById(R.id.floatButton).performClick();
        assertEquals(activity.getString(R.string.text_confirm_open_evlalor_post), dialogMessage());
        confirm();
        assertEquals(web, nextStartedActivity().getData());

        // Installed: the app itself.
        PackageInfo evlalor = new PackageInfo();
        evlalor.packageName = packageName;
        // Installs the package with a launcher activity so a launch intent for it resolves; the
        // app should then start it instead of any store page.
        shadowOf(activity.getPackageManager()).installPackage(evlalor);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        bind(0).container.performClick();
        confirm();
        assertEquals(launcher, nextStartedActivity().getComponent());
    }

    @Test
    public void friendListOpensChatRoomOfTappedFriend() {
        Friend friend = new Friend();
        friend.id = "anna02";
        friend.name = "Anna";
        friend.email = "anna@mail.test";
        friend.idRoom = "room7";
        // The friend goes into the local FriendDB before start, with nothing in the database, so
        // the list is filled from the cache.
        FriendDB.getInstance(RuntimeEnvironment.getApplication()).addFriend(friend);
        activity = startMain();

        ListView friends = friendList();
        // Each row shows the email in its second text line.
        TextView email = friends.getAdapter().getView(0, null, friends).findViewById(android.R.id.text2);
        assertEquals("anna@mail.test", email.getText().toString());
        // Clicks row 0; no row view is passed, only the position.
        friends.performItemClick(null, 0, 0);

        Intent chat = nextStartedActivity();
        assertEquals("Anna", chat.getStringExtra(Constant.INTENT_KEY_CHAT_FRIEND));
        assertEquals("anna02", chat.getCharSequenceArrayListExtra(Constant.INTENT_KEY_CHAT_ID).get(0));
        // The chat opens with the friend's name, a list holding the friend's id, and the cached
        // room id.
        assertEquals("room7", chat.getStringExtra(Constant.INTENT_KEY_CHAT_ROOM_ID));
    }

    private Intent nextStartedActivity() {
        // Each call takes the next launched activity off the queue, so calls must follow the order
        // of launches.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

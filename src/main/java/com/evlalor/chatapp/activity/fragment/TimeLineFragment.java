/*
 * Shows a timeline of posts, taken first from the local PostDB cache and fetched from Firebase
 * when the cache is empty or the user pulls to refresh. A fetch reads the last 20 posts by key.
 * getPostInfo then walks them one at a time, filling each author's name and avatar from users and
 * a comment count from messages, saving each post to PostDB, and finally sorting and redrawing.
 * The list object is shared with ListPostAdapter, which draws the rows and calls back through
 * sendRfreshSignal after a friend is added.
 */
package com.evlalor.chatapp.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.database.PostDB;
import com.evlalor.chatapp.model.Post;
import com.evlalor.chatapp.util.ComparePostUtil;
import com.evlalor.chatapp.util.DateUtil;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TimeLineFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The same object is passed to the adapter; entries are added, removed and cleared in place so
     * the adapter sees them.
     */
    private ArrayList<Post> listPost;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListPostAdapter adapter;
    private Context context;
    private FriendFragment friendFragment;

    /**
     * A public listener other code can attach to a button; its onClick uses adapter, which exists
     * only once onCreateView has run.
     */
    public FragFriendClickFloatButton onClickFloatButton = new FragFriendClickFloatButton();

    public class FragFriendClickFloatButton implements View.OnClickListener {
        Context context;

        FragFriendClickFloatButton() {
        }

        public FragFriendClickFloatButton getInstance(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public void onClick(View v) {
            // Reuses the adapter's open-app dialog with the post-specific message.
            adapter.showOpenEvlalorConfirmDialog(R.string.text_confirm_open_evlalor_post);
        }
    }

    /**
     * friendFragment receives the refresh signal the adapter raises after adding a friend.
     */
    public TimeLineFragment(FriendFragment friendFragment) {
        this.friendFragment = friendFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView, which runs after onAttach.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timeline, container, false);

        listPost = PostDB.getInstance(context).getListPost();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycleListPost);
        recyclerView.setLayoutManager(layoutManager);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        //Adapter
        adapter = new ListPostAdapter(context, listPost, this);
        recyclerView.setAdapter(adapter);

        // Only an empty cache triggers a fetch; otherwise the cached posts show without a network
        // call until the user pulls to refresh.
        if (listPost.size() == 0) {
            mSwipeRefreshLayout.setRefreshing(true);
            getListPost();
        }
        return rootView;
    }

    private void getListPost() {
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        // orderByKey with limitToLast(20) reads the 20 highest keys; the order shown comes from
        // ComparePostUtil at the end of getPostInfo.
        mDatabase.getReference("posts")
                .orderByKey()
                .limitToLast(20)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                if (ds.getValue() != null) {
                                    HashMap hashPost = (HashMap<String, Object>) ds.getValue();
                                    Post post = new Post();
                                    post.content = (String) hashPost.get("content");
                                    // The Long casts match how the Firebase SDK returns whole
                                    // numbers from a map.
                                    post.numlikes = (Long) hashPost.get("numlikes");
                                    post.numdislikes = (Long) hashPost.get("numdislikes");
                                    post.ltime = (Long) hashPost.get("date");
                                    post.date = DateUtil.convertDateString((Long) hashPost.get("date"));
                                    post.userRefID = (String) hashPost.get("userID");
                                    post.commentsID = (String) hashPost.get("commentsID");
                                    post.postType = (Long) hashPost.get("postype");

                                    listPost.add(post);
                                }
                            }
                            // Author details and comment counts are filled afterwards, starting
                            // from index 0.
                            getPostInfo(0);
                        } else {
                            // With no posts stored, this stops the spinner and redraws, which
                            // shows an empty list after onRefresh has cleared it.
                            mSwipeRefreshLayout.setRefreshing(false);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * A recursive walk driven by callbacks: each index finishes its user and messages reads before
     * the next index starts. Example with three posts whose index 1 author is gone: index 0
     * completes, index 1 is removed, index 1 (formerly 2) completes, then i equals the size of 2
     * and the list is sorted and shown.
     */
    private void getPostInfo(final int i) {
        if (i == listPost.size()) {
            Collections.sort(listPost, new ComparePostUtil());
            mSwipeRefreshLayout.setRefreshing(false);
            adapter.notifyDataSetChanged();
        } else {
            final FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
            mDatabase.getReference("users")
                    .child(listPost.get(i).userRefID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A post whose author no longer exists is left out, and the walk goes
                            // on with the post that takes its index. A cancelled lookup ends the
                            // walk and stops the spinner.
                            if (dataSnapshot.getValue() != null) {
                                HashMap hashUser = (HashMap<String, Object>) dataSnapshot.getValue();
                                listPost.get(i).username = (String) hashUser.get("name");
                                listPost.get(i).avatar = (String) hashUser.get("avatar");
                                listPost.get(i).userID = (String) hashUser.get("id");

                                mDatabase.getReference("messages")
                                        .child(listPost.get(i).commentsID)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // A post with no comments keeps its existing
                                                // commentsNum.
                                                if (dataSnapshot.hasChildren())
                                                    listPost.get(i).commentsNum = (int) dataSnapshot.getChildrenCount();

                                                // Each post is cached as soon as its details are
                                                // complete.
                                                PostDB.getInstance(getContext()).addPost(listPost.get(i));

                                                getPostInfo(i + 1);
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                mSwipeRefreshLayout.setRefreshing(false);
                                            }
                                        });
                            } else {
                                listPost.remove(i);
                                getPostInfo(i);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    /**
     * Called by ListPostAdapter once a friend has been stored locally.
     */
    void sendRfreshSignal() {
        friendFragment.onRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Clears in place so the adapter's reference stays valid. Nulling the static listFriend
        // makes the next avatar tap reload friends, and dropping PostDB empties the cache before
        // the fetch adds each post again.
        listPost.clear();
        ListPostAdapter.listFriend = null;
        PostDB.getInstance(getContext()).dropDB();

        // Redraws before fetching so the emptied list shows while loading.
        adapter.notifyDataSetChanged();

        getListPost();
    }
}

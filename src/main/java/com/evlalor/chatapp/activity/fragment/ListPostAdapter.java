/*
 * Feeds a RecyclerView with posts and turns taps into dialogs: tapping a post body offers to open
 * another app, and tapping an author's avatar offers to add that author as a friend. The friend
 * path is a chain of asynchronous steps. The avatar click loads the local friend list. The confirm
 * dialog calls findID to look the user up in Firebase. checkBeforeAddFriend rejects someone
 * already listed, and addFriend writes the link under both users' friend nodes before recording
 * the friend locally. One progress dialog is reused across these steps, with each step showing it
 * again or dismissing it.
 */
package com.evlalor.chatapp.activity.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.database.FriendDB;
import com.evlalor.chatapp.model.Friend;
import com.evlalor.chatapp.model.ListFriend;
import com.evlalor.chatapp.model.Post;
import com.evlalor.chatapp.shared.SharedInstance;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

class ListPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The same list object the owning fragment fills and clears, so its changes appear here after
     * the fragment calls notifyDataSetChanged.
     */
    private ArrayList<Post> listPost;
    /**
     * IDs of the current user's friends, taken from listFriend on an avatar click and appended to
     * when an add completes; checkBeforeAddFriend reads it, so it must be loaded before that
     * point.
     */
    private ArrayList<String> listFriendID = null;

    /**
     * Icons indexed by post type minus one: type 1 selects the first entry and type 3 the last.
     */
    private final int[] POST_TYPE_IMAGE = {R.drawable.icon_type_image, R.drawable.icon_type_video, R.drawable.icon_type_text};

    /**
     * Static, so every adapter instance shares it; TimeLineFragment.onRefresh sets it to null so
     * the next avatar click reloads it from FriendDB.
     */
    static ListFriend listFriend = null;

    private Context context;
    private TimeLineFragment timeLineFragment;

    /**
     * findID and checkBeforeAddFriend each show this with their own message, and the callback that
     * ends each step dismisses it.
     */
    private LovelyProgressDialog dialogWait;
    /** The friend being added, stored locally when addFriend's chain ends. */
    private Friend friendAdding;

    ListPostAdapter(Context context, ArrayList<Post> listPosts, TimeLineFragment timeLineFragment) {
        this.context = context;
        this.listPost = listPosts;
        this.timeLineFragment = timeLineFragment;

        dialogWait = new LovelyProgressDialog(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_post, parent, false);
        return new ItemPostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Post post = listPost.get(position);
        ItemPostViewHolder postHolder = (ItemPostViewHolder) holder;

        // Picasso loads the avatar URL asynchronously and shows the profile drawable until it
        // arrives.
        Picasso.with(context)
                .load(post.avatar)
                .placeholder(R.drawable.profile)
                .into(postHolder.avatarView);
        postHolder.nameView.setText(post.username);
        postHolder.dateView.setText(post.date);
        postHolder.contentView.setText(post.content);
        postHolder.likesView.setText(String.valueOf(post.numlikes));
        postHolder.dislikesView.setText(String.valueOf(post.numdislikes));
        postHolder.commentsView.setText(String.valueOf(post.commentsNum));

        // Guards the array lookup: with three icons, postType 2 maps to index 1, while 0 or 4
        // falls to the else branch, which clears the background so a recycled row does not keep an
        // older icon.
        if (post.postType >= 1 && post.postType <= POST_TYPE_IMAGE.length) {
            postHolder.viewType.setBackground(context.getDrawable(POST_TYPE_IMAGE[(int) post.postType - 1]));
        } else {
            postHolder.viewType.setBackground(null);
        }

        // post is final so this listener, created anew on each bind, captures the row's current
        // post.
        postHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the friend cache lazily and again after onRefresh has nulled the static
                // listFriend; both fields are set together, so checkBeforeAddFriend later finds
                // listFriendID non-null.
                if (listFriend == null || listFriendID == null) {
                    listFriend = FriendDB.getInstance(context).getListFriend();
                    listFriendID = listFriend.getListFriendID();
                }

                showAddFriendConfirmDialog(post.userID, post.username);
            }
        });

        postHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenEvlalorConfirmDialog(R.string.text_confirm_open_evlalor_detail);
            }
        });
    }

    /**
     * messageResId is the string resource shown as the message, so the post container and the
     * floating button can share this dialog with different text.
     */
    void showOpenEvlalorConfirmDialog(int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_confirm_dialog_title);
        builder.setMessage(messageResId);
        // Not cancelable, so the dialog closes only through Yes or No.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.text_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openEvlalorApp();
                    }
                });

        // The No handler does nothing; pressing the button alone closes the dialog.
        builder.setNegativeButton(R.string.text_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    private void showAddFriendConfirmDialog(final String userID, String username) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_confirm_dialog_title);
        builder.setMessage(String.format(context.getString(R.string.text_confirm_add_friend_format), username));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.text_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        findID(userID);
                    }
                });

        builder.setNegativeButton(R.string.text_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    /**
     * Looks up the user node whose id child equals the given id and, if it belongs to someone
     * other than the current user, builds a Friend from it and hands off to checkBeforeAddFriend.
     */
    private void findID(String id) {
        dialogWait.setCancelable(false)
                .setTopColorRes(R.color.colorMostGray)
                .setTopTitle(R.string.text_progress_dialog_title)
                .setMessage(R.string.text_finding_friend)
                .show();

        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        // A single-value listener fires once, so nothing has to be removed afterwards.
        mDatabase.getReference()
                .child("users")
                .orderByChild("id")
                .equalTo(id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Dismissed first so every outcome below starts without the progress
                        // dialog; checkBeforeAddFriend shows it again with the adding message.
                        dialogWait.dismiss();

                        if (dataSnapshot.getValue() == null) {
                            new LovelyInfoDialog(context)
                                    .setTopColorRes(R.color.colorMostGray)
                                    .setTopTitle(context.getString(R.string.text_failed))
                                    .setMessage(context.getString(R.string.text_id_not_found))
                                    .show();
                        } else {
                            // The query result is a map keyed by user node keys; only the first
                            // match is used.
                            String userKeyName = ((HashMap) dataSnapshot.getValue()).keySet().iterator().next().toString();

                            HashMap res = (HashMap) ((HashMap) dataSnapshot.getValue()).get(userKeyName);

                            // Entries without a map or an id end the flow with no message; the
                            // progress dialog is already gone.
                            if (res == null) return;

                            String friendID = (String) res.get("id");

                            if (friendID == null) return;

                            // The current user cannot add themselves.
                            if (friendID.equals(SharedInstance.userSelf.id)) {
                                new LovelyInfoDialog(context)
                                        .setTopColorRes(R.color.colorMostGray)
                                        .setTopTitle(context.getString(R.string.text_failed))
                                        .setMessage(R.string.text_id_not_valid)
                                        .show();
                            } else {
                                Friend newFriend = new Friend();

                                newFriend.name = (String) res.get("name");
                                newFriend.avatar = (String) res.get("avatar");
                                newFriend.email = (String) res.get("email");
                                // The idRoom below puts the smaller id first before hashing, so
                                // both users derive the same room: with ids a and b, either side
                                // hashes "ab", and the int hash is then turned into a string.
                                newFriend.id = friendID;
                                //Create new idRoom for chating
                                newFriend.idRoom = (friendID.compareTo(SharedInstance.userSelf.id) > 0) ?
                                        (SharedInstance.userSelf.id + friendID).hashCode() + "" :
                                        "" + (friendID + SharedInstance.userSelf.id).hashCode();

                                checkBeforeAddFriend(friendID, newFriend);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled query dismisses the wait dialog and reports a failed add.
                        dialogWait.dismiss();
                        new LovelyInfoDialog(context)
                                .setTopColorRes(R.color.colorMostGray)
                                .setTopTitle(R.string.text_failed)
                                .setMessage(R.string.text_add_friend_failed)
                                .show();
                    }
                });
    }

    /**
     * Shows the progress dialog with the adding message, then either reports that the ID is
     * already a friend or remembers friend in friendAdding for the last step of addFriend.
     */
    private void checkBeforeAddFriend(String id, Friend friend) {
        dialogWait.setCancelable(false)
                .setTopTitle(R.string.text_progress_dialog_title)
                .setMessage(context.getString(R.string.text_adding_friend))
                .setTopColorRes(R.color.colorMostGray)
                .show();

        // listFriendID is loaded by the avatar click before any confirm dialog can lead here.
        if (listFriendID.contains(id)) {
            dialogWait.dismiss();
            new LovelyInfoDialog(context)
                    .setTopColorRes(R.color.colorMostGray)
                    .setTopTitle(R.string.text_progress_dialog_title)
                    .setMessage(String.format(context.getString(R.string.text_added_friend_format), friend.name))
                    .show();
        } else {
            // The local list, FriendDB and the refresh signal are updated at the end of addFriend's
            // chain, once both Firebase writes have succeeded.
            friendAdding = friend;
            addFriend(id, true);
        }
    }

    /**
     * Two-step chain: with isSelfList true, idFriend is appended under the current user's friends
     * node; on success, the call repeats with false to add the current user under the friend's
     * node. A null idFriend marks the end of the chain: the friend is stored locally and the
     * success dialog is shown.
     */
    private void addFriend(final String idFriend, boolean isSelfList) {
        if (idFriend != null) {
            if (isSelfList) {
                FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
                // push() creates a child under a newly generated key, so each write appends an
                // entry rather than overwriting one.
                mDatabase.getReference()
                        .child("friends/" + SharedInstance.userSelf.id)
                        .push()
                        .setValue(idFriend)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Only a successful write moves on to the second step; a failed
                                // write is reported by the failure listener below.
                                if (task.isSuccessful())
                                    addFriend(idFriend, false);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                dialogWait.dismiss();
                                new LovelyInfoDialog(context)
                                        .setTopColorRes(R.color.colorMostGray)
                                        .setTopTitle(R.string.text_failed)
                                        .setMessage(R.string.text_add_friend_failed)
                                        .show();
                            }
                        });
            } else {
                FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
                mDatabase.getReference()
                        .child("friends/" + idFriend)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Scans the friend's list for the current user's id so the reverse
                                // link is pushed only when it is missing, which avoids a duplicate
                                // entry.
                                boolean exists = false;
                                for (DataSnapshot ds : dataSnapshot.getChildren())
                                    if (ds.getValue(String.class).equals(SharedInstance.userSelf.id)) {
                                        exists = true;
                                        break;
                                    }

                                // Both branches end in addFriend(null, false), the local
                                // bookkeeping step.
                                if (exists)
                                    addFriend(null, false);
                                else
                                    FirebaseDatabase.getInstance()
                                            .getReference()
                                            .child("friends/" + idFriend)
                                            .push()
                                            .setValue(SharedInstance.userSelf.id)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    if (task.isSuccessful())
                                                        addFriend(null, false);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    dialogWait.dismiss();
                                                    new LovelyInfoDialog(context)
                                                            .setTopColorRes(R.color.colorMostGray)
                                                            .setTopTitle(R.string.text_failed)
                                                            .setMessage(R.string.text_add_friend_failed)
                                                            .show();
                                                }
                                            });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                dialogWait.dismiss();
                                new LovelyInfoDialog(context)
                                        .setTopColorRes(R.color.colorMostGray)
                                        .setTopTitle(R.string.text_failed)
                                        .setMessage(R.string.text_add_friend_failed)
                                        .show();
                            }
                        });
            }
        } else {
            // Relies on friendAdding, which checkBeforeAddFriend set; the in-memory lists,
            // FriendDB and the friend screen change only after both remote steps succeed, so a
            // failure leaves local state as it was.
            listFriendID.add(friendAdding.id);
            listFriend.getListFriend().add(friendAdding);
            FriendDB.getInstance(context).addFriend(friendAdding);
            // Reaches the friend fragment's refresh through TimeLineFragment.
            timeLineFragment.sendRfreshSignal();
            dialogWait.dismiss();
            new LovelyInfoDialog(context)
                    .setTopColorRes(R.color.colorMostGray)
                    .setTopTitle(R.string.text_success)
                    .setMessage(R.string.text_add_friend_success)
                    .show();

        }
    }

    /**
     * Launches the package named by text_evlalor_package_name when it is installed; otherwise
     * opens its store page, trying the text_market_url prefix first and, if no activity handles
     * that URI, the text_playstore_url prefix.
     */
    private void openEvlalorApp() {
        String packageName = context.getString(R.string.text_evlalor_package_name);
        if (appInstalled(packageName)) {
            context.startActivity(context.getPackageManager()
                    .getLaunchIntentForPackage(packageName));
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(context.getString(R.string.text_market_url) + packageName)));

            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(context.getString(R.string.text_playstore_url) + packageName)));
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case returns false.
     */
    private boolean appInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return listPost.size();
    }
}

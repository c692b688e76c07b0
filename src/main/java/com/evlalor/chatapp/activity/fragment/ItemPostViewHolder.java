/*
 * Holds one timeline post's views, each looked up once by id when the holder is made, so binding
 * need not search the layout again.
 */
package com.evlalor.chatapp.activity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.chatapp.R;

/**
 * One post of the timeline (rc_item_post).
 */
class ItemPostViewHolder extends RecyclerView.ViewHolder {
    ImageView avatarView;
    TextView nameView, dateView, contentView, likesView, dislikesView, commentsView;
    /** Its background is the post type's icon. */
    View viewType;
    /** The clickable body of the post. */
    View container;

    /**
     * A view id missing from the inflated layout leaves its field null, and the first use of that
     * field throws.
     */
    ItemPostViewHolder(View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.avatarView);
        nameView = itemView.findViewById(R.id.nameView);
        dateView = itemView.findViewById(R.id.dateView);
        contentView = itemView.findViewById(R.id.contentView);
        likesView = itemView.findViewById(R.id.likesView);
        dislikesView = itemView.findViewById(R.id.dislikesView);
        commentsView = itemView.findViewById(R.id.commentsView);
        viewType = itemView.findViewById(R.id.viewType);
        container = itemView.findViewById(R.id.container);
    }
}

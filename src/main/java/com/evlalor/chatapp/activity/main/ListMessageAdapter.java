/*
 * Binds each message of the conversation's list by position, so list and item count stay in step
 * only if the adapter is notified of each change. The view type, mine or the friend's, compares
 * the sender id with the signed-in user's id and picks the layout; binding then switches on the
 * message type.
 */
package com.evlalor.chatapp.activity.main;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.model.Conversation;
import com.evlalor.chatapp.model.Message;
import com.evlalor.chatapp.shared.SharedInstance;
import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * The messages of one room, own messages and the friend's each in their own layout. Text shows
 * as it is, an image message shows the image, and an audio message a label that plays the audio
 * when tapped. Each message's text is already decrypted.
 */
class ListMessageAdapter extends RecyclerView.Adapter<ListMessageAdapter.ItemMessageViewHolder> {
    private final Context context;
    private final Conversation conversation;

    static class ItemMessageViewHolder extends RecyclerView.ViewHolder {
        TextView textContent;
        ImageView imageContent;

        ItemMessageViewHolder(View itemView) {
            super(itemView);
            textContent = itemView.findViewById(R.id.textContent);
            imageContent = itemView.findViewById(R.id.imageContent);
        }
    }

    ListMessageAdapter(Context context, Conversation conversation) {
        this.context = context;
        this.conversation = conversation;
    }

    @Override
    public int getItemViewType(int position) {
        // A null idSender, or any id other than the user's, gives the friend layout;
        // SharedInstance.userSelf must already be set.
        return SharedInstance.userSelf.id.equals(conversation.getListMessageData().get(position).idSender)
                ? ChatActivity.VIEW_TYPE_USER_MESSAGE : ChatActivity.VIEW_TYPE_FRIEND_MESSAGE;
    }

    @Override
    public ItemMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == ChatActivity.VIEW_TYPE_USER_MESSAGE ? R.layout.rc_item_message_user : R.layout.rc_item_message_friend;
        return new ItemMessageViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemMessageViewHolder holder, int position) {
        final Message message = conversation.getListMessageData().get(position);
        // Both visibilities and the click listener are reset on each bind because holders are
        // recycled: a text message reusing a holder from an audio one would otherwise still play
        // audio when tapped.
        holder.textContent.setVisibility(message.type == 3 ? View.GONE : View.VISIBLE);
        holder.imageContent.setVisibility(message.type == 3 ? View.VISIBLE : View.GONE);
        holder.textContent.setOnClickListener(null);
        if (message.type == 3) {
            // For type 3 the text holds the image URL, which Picasso loads into the image view.
            Picasso.with(context).load(message.text).into(holder.imageContent);
        } else if (message.type == 2) {
            holder.textContent.setText(R.string.text_audio_message);
            holder.textContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this message; rebinding the holder replaces the
                    // listener.
                    playAudio(message.text);
                }
            });
        } else {
            holder.textContent.setText(message.text);
        }
    }

    private void playAudio(String url) {
        // Each tap makes its own player, so two taps play two overlapping copies.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            // A bad URL fails at setDataSource; the player is released so it holds no native
            // resources, and the user gets a toast.
            player.release();
            Toast.makeText(context, R.string.text_something_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing on completion frees the player once playback ends; after release it
                // must not be used again.
                mp.release();
            }
        });
        // Preparation runs in the background and the prepared listener starts playback, so the UI
        // thread is not blocked while the stream loads.
        player.prepareAsync();
    }

    @Override
    public int getItemCount() {
        return conversation.getListMessageData().size();
    }
}

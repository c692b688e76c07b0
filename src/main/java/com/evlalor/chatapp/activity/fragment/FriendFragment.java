/*
 * Shows the locally stored friends in a plain two-line ListView, name over email, backed directly
 * by listFriend. onCreateView builds the adapter and then calls onRefresh, which replaces the
 * list's contents from FriendDB. A tap starts ChatActivity with the friend's name, a one-element
 * id list and the room id.
 */
package com.evlalor.chatapp.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlalor.chatapp.activity.main.ChatActivity;
import com.evlalor.chatapp.database.FriendDB;
import com.evlalor.chatapp.model.Friend;
import com.evlalor.chatapp.shared.Constant;

import java.util.ArrayList;

/**
 * The friends kept in FriendDB. Tapping one opens the chat room shared with that friend.
 */
public class FriendFragment extends Fragment {
    private final ArrayList<Friend> listFriend = new ArrayList<>();
    private ArrayAdapter<Friend> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter keeps a reference to listFriend itself, so clearing and refilling that list
        // in onRefresh changes what it shows once it is notified.
        adapter = new ArrayAdapter<Friend>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, listFriend) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 from the item's toString; both lines are then
                // overwritten with name and email.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).email);
                return view;
            }
        };
        ListView listView = new ListView(requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = listFriend.get(position);
                // The id extra is sent as a CharSequence list, here holding only this friend's id.
                ArrayList<CharSequence> idFriend = new ArrayList<>();
                idFriend.add(friend.id);
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra(Constant.INTENT_KEY_CHAT_FRIEND, friend.name);
                intent.putCharSequenceArrayListExtra(Constant.INTENT_KEY_CHAT_ID, idFriend);
                intent.putExtra(Constant.INTENT_KEY_CHAT_ROOM_ID, friend.idRoom);
                startActivity(intent);
            }
        });
        onRefresh();
        return listView;
    }

    /**
     * Reloads the list from FriendDB.
     */
    public void onRefresh() {
        // adapter is set in onCreateView, so calling this earlier throws NullPointerException;
        // requireContext also throws when the fragment is not attached.
        listFriend.clear();
        listFriend.addAll(FriendDB.getInstance(requireContext()).getListFriend().getListFriend());
        adapter.notifyDataSetChanged();
    }
}

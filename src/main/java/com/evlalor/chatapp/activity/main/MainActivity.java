package com.evlalor.chatapp.activity.main;

import android.Manifest;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.activity.fragment.FriendFragment;
import com.evlalor.chatapp.activity.fragment.TimeLineFragment;
import com.evlalor.chatapp.model.User;
import com.evlalor.chatapp.service.ServiceUtils;
import com.evlalor.chatapp.shared.Constant;
import com.evlalor.chatapp.shared.SharedInstance;
import com.google.firebase.FirebaseApp;

/**
 * The launcher: the friend list above the timeline, and the floating button that opens the
 * Evlalor app. Sign-in is not part of this app: the signed-in user's id comes in the launch
 * intent (Constant.INTENT_KEY_USER_ID); without one this says so and finishes.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TimeLineFragment takes its FriendFragment in its constructor, so the fragments are made
        // anew each time rather than restored from the saved state.
        super.onCreate(null);
        String userId = getIntent().getStringExtra(Constant.INTENT_KEY_USER_ID);
        if (userId == null) {
            Toast.makeText(this, R.string.text_need_user, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        SharedInstance.userSelf = new User();
        SharedInstance.userSelf.id = userId;
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_main);

        FriendFragment friendFragment = new FriendFragment();
        TimeLineFragment timeLineFragment = new TimeLineFragment(friendFragment);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.friendContainer, friendFragment)
                .add(R.id.timelineContainer, timeLineFragment)
                .commit();
        findViewById(R.id.floatButton).setOnClickListener(timeLineFragment.onClickFloatButton.getInstance(this));

        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        ServiceUtils.startServiceFriendChat(this);
    }
}

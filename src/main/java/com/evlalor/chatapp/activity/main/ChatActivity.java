/*
 * Runs one chat room screen. It listens to the room's node under "chats/" in Firebase Realtime
 * Database, decrypts each incoming message into the Conversation the adapter shows, and writes
 * outgoing text, audio and image messages back to that node in encrypted form. Audio and images
 * are staged first: a recording or a picked or captured image puts text into recordInfoView or
 * imageInfoView. The Send branch then uses which view holds text to choose what to upload to
 * Firebase Storage, and pushes a message holding the download URL. Recording runs in RecordUtil
 * with the main-thread handler for elapsed-time and stop updates, and the friend-chat service is
 * stopped while this screen is shown and started again when it stops or is left.
 */
package com.evlalor.chatapp.activity.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.activity.dialog.ReportDialog;
import com.evlalor.chatapp.model.Conversation;
import com.evlalor.chatapp.service.ServiceUtils;
import com.evlalor.chatapp.shared.Constant;
import com.evlalor.chatapp.shared.SharedInstance;
import com.evlalor.chatapp.util.EncryptUtil;
import com.evlalor.chatapp.util.FileUtil;
import com.evlalor.chatapp.util.RecordUtil;
import com.evlalor.chatapp.util.UrlUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every clickable view except the report button goes through the single onClick, which branches on
 * the view id.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int VIEW_TYPE_USER_MESSAGE = 0;
    public static final int VIEW_TYPE_FRIEND_MESSAGE = 1;

    /**
     * Created only when the intent carries both friend ids and a room name; otherwise it stays
     * null and no list is attached.
     */
    private ListMessageAdapter adapter;
    /**
     * onChildAdded appends each decoded message to this conversation's message list and then
     * notifies the adapter built from it.
     */
    private Conversation conversation;
    /**
     * Room key, used as the child path under "chats/", as idReceiver of every outgoing message,
     * and as the report target when no friend id exists.
     */
    private String roomId;
    /**
     * Friend ids from the intent. Only the first element is used, as the report target and as the
     * IDFRIEND result extra.
     */
    private ArrayList<CharSequence> idFriend;
    private LinearLayoutManager linearLayoutManager;
    private EditText editMessage;
    private ImageButton buttonRecord, buttonImage, buttonCancel;
    private TextView imageInfoView, recordInfoView;
    private Button buttonStartRecord, buttonStopRecord;
    /**
     * Fixed paths in app-private storage, reused for every recording and every camera capture;
     * removeRecordFile and removeImageFile delete them.
     */
    private String AUDIO_FILE_PATH, IMAGE_FILE_PATH;
    /**
     * Set only when a gallery pick passes the size check. When it is null, an image send falls
     * back to the camera file at IMAGE_FILE_PATH.
     */
    private Uri selectedImageUri;
    private EncryptUtil encryptUtil;
    /**
     * Last elapsed value received by handler in msg.arg1. Both the stop-button label and the
     * record result text read it.
     */
    private int elapsedTime;
    private RecordUtil recordUtil;
    /**
     * Kept so onDestroy can detach it; it stays null when the listener was never attached.
     */
    private ChildEventListener chatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // ServiceFriendChat is not needed while this chat is open,
        // so cancel service first.
        ServiceUtils.stopServiceFriendChat(getApplicationContext());

        // Initialize EncryptUtil instance
        encryptUtil = EncryptUtil.getInstance(this);


        Intent intent = getIntent();
        // May be null if the extra is missing, and that null skips all list and listener setup
        // below.
        idFriend = intent.getCharSequenceArrayListExtra(Constant.INTENT_KEY_CHAT_ID);
        roomId = intent.getStringExtra(Constant.INTENT_KEY_CHAT_ROOM_ID);
        String roomName = intent.getStringExtra(Constant.INTENT_KEY_CHAT_FRIEND);

        conversation = new Conversation();


        // Set file path
        AUDIO_FILE_PATH = getFilesDir().getAbsolutePath() + "/record_audio";
        IMAGE_FILE_PATH = getFilesDir().getAbsolutePath() + "/capture_image";


        // Initialize editMessage, buttonRecord, buttonImage, buttonCancel
        recordUtil = new RecordUtil(handler, AUDIO_FILE_PATH);
        ImageButton btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        ImageButton reportButton = findViewById(R.id.report_button);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportDialog dialog;
                // Reports the first friend id when there is one, otherwise the room id.
                if (idFriend != null && idFriend.size() > 0) {
                    dialog = new ReportDialog(ChatActivity.this, idFriend.get(0).toString());
                } else {
                    dialog = new ReportDialog(ChatActivity.this, roomId);
                }
                dialog.show();
            }
        });
        buttonRecord = findViewById(R.id.btnRecord);
        buttonRecord.setOnClickListener(this);
        buttonImage = findViewById(R.id.btnPhoto);
        buttonImage.setOnClickListener(this);
        buttonCancel = findViewById(R.id.btnCancel);
        buttonCancel.setOnClickListener(this);
        recordInfoView = findViewById(R.id.recordResultView);
        imageInfoView = findViewById(R.id.photoResultView);
        TextView roomNameView = findViewById(R.id.textRoomName);
        buttonStartRecord = findViewById(R.id.buttonStartRecord);
        buttonStartRecord.setOnClickListener(this);
        buttonStopRecord = findViewById(R.id.buttonStopRecord);
        buttonStopRecord.setOnClickListener(this);
        editMessage = findViewById(R.id.editWriteMessage);

        // Without friend ids or a room name, no list, adapter or database listener is set up and
        // the screen stays empty, though Send still writes to "chats/" + roomId.
        if (idFriend != null && roomName != null) {
            roomNameView.setText(roomName);

            linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            RecyclerView chatRecycleView = findViewById(R.id.recycleChat);
            chatRecycleView.setLayoutManager(linearLayoutManager);
            adapter = new ListMessageAdapter(this, conversation);
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            // addChildEventListener returns the listener, which is stored for removal in
            // onDestroy. Firebase calls onChildAdded once for each existing child and then for
            // each new push, so history and live messages take the same path.
            chatListener = ref.child("chats/" + roomId).addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (dataSnapshot.getValue() != null) {
                        // Each child is the map written by Send: idSender, idReceiver, encrypted
                        // text, timestamp and type. Firebase returns whole numbers as Long, which
                        // the casts below rely on.
                        HashMap mapMessage = (HashMap) dataSnapshot.getValue();
                        com.evlalor.chatapp.model.Message newMessage = new com.evlalor.chatapp.model.Message();
                        newMessage.idSender = (String) mapMessage.get("idSender");
                        newMessage.idReceiver = (String) mapMessage.get("idReceiver");
                        // For types 2 and 3 the decrypted text is the storage download URL rather
                        // than typed text.
                        newMessage.text = encryptUtil.decryptMsg((String) mapMessage.get("text"));
                        newMessage.timestamp = (Long) mapMessage.get("timestamp");
                        newMessage.type = (Long) mapMessage.get("type");

                        conversation.getListMessageData().add(newMessage);
                        adapter.notifyDataSetChanged();

                        // Jumps to the newest message; with 10 messages it scrolls to position 9.
                        linearLayoutManager.scrollToPosition(conversation.getListMessageData().size() - 1);
                    }
                }

                // Edits, removals and moves of existing children leave the local list unchanged.
                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
            chatRecycleView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so no selection is passed on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                //putExtra only if a friend id exists for the current room
                if (idFriend != null && !idFriend.isEmpty()) {
                    returnIntent.putExtra("IDFRIEND", idFriend.get(0));
                    setResult(Activity.RESULT_OK, returnIntent);
                }
                // Unlike onBackPressed, this path does not restart the friend-chat service itself;
                // onStop does that as the screen goes away.
                finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        if (idFriend != null && !idFriend.isEmpty()) {
            returnIntent.putExtra("IDFRIEND", idFriend.get(0));
            setResult(Activity.RESULT_OK, returnIntent);
        }

        // User leaves activity, so ServiceFriendChat needs to be started again
        ServiceUtils.startServiceFriendChat(getApplicationContext());
        finish();
    }

    @Override
    protected void onStop() {
        // When leaving by back or the back button, the service has already been started there, so
        // the start call runs twice for one exit.
        super.onStop();

        // User leaves activity, so ServiceFriendChat needs to be started again
        ServiceUtils.startServiceFriendChat(getApplicationContext());
    }

    /**
     * Leaving the room for good ends its message listener and any recording in progress.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal must use the same path as the registration in onCreate to find the listener.
        if (chatListener != null)
            FirebaseDatabase.getInstance().getReference().child("chats/" + roomId).removeEventListener(chatListener);
        recordUtil.stopRecordAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // User returns to this activity, so cancel ServiceFriendChat
        ServiceUtils.stopServiceFriendChat(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 comes from the record button. Only grantResults[0], the audio permission,
        // decides the toast. After a grant, the user has to tap record again to enter record mode.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getString(R.string.text_granted_record_permission), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.text_accept_record_permission), Toast.LENGTH_LONG).show();
            }
        }

        // Request code 4 comes from the photo button, and grantResults[0] is the camera
        // permission.
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getString(R.string.text_granted_camera_permission), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.text_accept_camera_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 5 is the camera capture from the popup menu. The photo was written to
        // IMAGE_FILE_PATH through EXTRA_OUTPUT, so the result intent's data is not read.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Open cancel button
            buttonCancel.setVisibility(View.VISIBLE);

            // Hide other buttons
            buttonImage.setVisibility(View.GONE);
            buttonRecord.setVisibility(View.GONE);
            editMessage.setVisibility(View.GONE);

            // Show imageInfoView
            imageInfoView.setVisibility(View.VISIBLE);
            // The limit is 5 * 1024 = 5120 in whatever unit FileUtil.getSize returns. Send picks
            // the image branch only when imageInfoView has text, so an oversize capture leaves it
            // empty and the next send does not upload it.
            if (FileUtil.getSize(IMAGE_FILE_PATH) > 5 * 1024)
                Toast.makeText(ChatActivity.this, getResources().getString(R.string.text_file_too_big), Toast.LENGTH_LONG).show();
            else {
                // Show image file info
                String sizeStr = FileUtil.getSizeStr(IMAGE_FILE_PATH);
                imageInfoView.setText(String.format(getString(R.string.text_image_result_format), sizeStr));
            }
        }

        // Code 1 is the document picker from the gallery option. A single pick normally arrives in
        // getData; a ClipData result falls back to its first item.
        if (requestCode == 1) {
            try {
                // Any exception thrown while reading the picked uri ends in a generic toast
                // instead of a crash.
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedUri = null;
                    if (data.getData() != null) {
                        selectedUri = data.getData();
                    } else if (data.getClipData() != null) {
                        selectedUri = data.getClipData().getItemAt(0).getUri();
                    }

                    buttonCancel.setVisibility(View.VISIBLE);
                    buttonImage.setVisibility(View.GONE);
                    buttonRecord.setVisibility(View.GONE);
                    editMessage.setVisibility(View.GONE);

                    // Show imageInfoView
                    imageInfoView.setVisibility(View.VISIBLE);
                    if (FileUtil.getSize(this, selectedUri) > 5 * 1024)
                        Toast.makeText(ChatActivity.this, getResources().getString(R.string.text_file_too_big), Toast.LENGTH_LONG).show();
                    else {
                        String sizeStr = FileUtil.getSizeStr(this, selectedUri);
                        imageInfoView.setText(String.format(getString(R.string.text_image_result_format), sizeStr));
                        // Stored only after the size check passes, so the image branch of Send
                        // uploads this uri instead of the camera file.
                        selectedImageUri = selectedUri;
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.text_pick_no_image), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.text_something_wrong), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            // Check if Send button was pressed
            String recordInfo = recordInfoView.getText().toString();
            String imageInfo = imageInfoView.getText().toString();
            String content = editMessage.getText().toString();

            // With an empty text box and both info views empty, for example a tap on a blank box,
            // the tap returns before the button is disabled.
            if (content.equals("") && recordInfo.equals("") && imageInfo.equals(""))
                // Do Nothing
                return;

            // Disable send button
            v.setEnabled(false);

            // Image takes priority over audio, and audio over text. Text is sent only when both
            // info views are empty, and typed text is never sent alongside media.
            if (imageInfo.isEmpty()) {
                if (recordInfo.isEmpty()) {
                    // Send text
                    editMessage.setText("");
                    // Type 1 marks plain text. The body is encrypted before writing, and
                    // onChildAdded decrypts it when it comes back.
                    com.evlalor.chatapp.model.Message message = new com.evlalor.chatapp.model.Message();
                    message.text = encryptUtil.encryptMsg(content);
                    message.idSender = SharedInstance.userSelf.id;
                    message.idReceiver = roomId;
                    message.timestamp = System.currentTimeMillis();
                    message.type = 1L;

                    // No local append happens here: the pushed child returns through onChildAdded,
                    // which adds it to the list. push() creates a new unique key for each message.
                    FirebaseDatabase.getInstance().getReference().child("chats/" + roomId).push().setValue(message);

                    // Enable send button
                    v.setEnabled(true);
                } else {
                    // Send Audio
                    Toast.makeText(this, getString(R.string.text_uploading_audio), Toast.LENGTH_SHORT).show();

                    // A fresh id from UrlUtil names the object under the "record" folder in
                    // Storage.
                    String recordId = UrlUtil.generateUUID();
                    StorageReference recordReference = FirebaseStorage.getInstance().getReference("record").child(recordId);

                    // Upload the file, then fetch its download URL; a type 2 message is pushed
                    // only after both succeed. Every outcome deletes the local recording and
                    // re-enables the captured button v.
                    recordReference.putFile(Uri.fromFile(new File(AUDIO_FILE_PATH))).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            recordReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    com.evlalor.chatapp.model.Message message = new com.evlalor.chatapp.model.Message();
                                    message.text = encryptUtil.encryptMsg(uri.toString());
                                    message.idSender = SharedInstance.userSelf.id;
                                    message.idReceiver = roomId;
                                    message.timestamp = System.currentTimeMillis();
                                    message.type = 2L;

                                    FirebaseDatabase.getInstance().getReference().child("chats/" + roomId).push().setValue(message);

                                    removeRecordFile();

                                    // Enable Send button
                                    v.setEnabled(true);

                                    Toast.makeText(ChatActivity.this, getString(R.string.text_uploading_audio_finish), Toast.LENGTH_SHORT).show();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    removeRecordFile();
                                    v.setEnabled(true);
                                    Toast.makeText(ChatActivity.this, getString(R.string.text_something_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Clean buffer first
                            removeRecordFile();

                            // Enable Send button
                            v.setEnabled(true);

                            Toast.makeText(ChatActivity.this, getString(R.string.text_something_wrong), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Clean recordInfoView
                    recordInfoView.setVisibility(View.GONE);
                    recordInfoView.setText("");
                    editMessage.setVisibility(View.VISIBLE);
                    buttonRecord.setVisibility(View.VISIBLE);
                    buttonImage.setVisibility(View.VISIBLE);
                    buttonCancel.setVisibility(View.GONE);
                    editMessage.setText("");
                }
            } else {
                // Send image
                Toast.makeText(this, getString(R.string.text_uploading_image), Toast.LENGTH_SHORT).show();

                // Follows the same two-step upload as audio, under "photo", and ends in a type 3
                // message.
                String imageId = UrlUtil.generateUUID();
                StorageReference imageReference = FirebaseStorage.getInstance().getReference("photo").child(imageId);
                Uri uploadUri;
                // A gallery pick is uploaded from its content uri; otherwise the camera capture
                // file is used.
                if (selectedImageUri != null) {
                    uploadUri = selectedImageUri;
                } else {
                    uploadUri = Uri.fromFile(new File(IMAGE_FILE_PATH));
                }
                imageReference.putFile(uploadUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        imageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                com.evlalor.chatapp.model.Message message = new com.evlalor.chatapp.model.Message();
                                message.text = encryptUtil.encryptMsg(uri.toString());
                                message.idSender = SharedInstance.userSelf.id;
                                message.idReceiver = roomId;
                                message.timestamp = System.currentTimeMillis();
                                message.type = 3L;

                                FirebaseDatabase.getInstance().getReference().child("chats/" + roomId).push().setValue(message);

                                removeImageFile();

                                // Enable Send button
                                v.setEnabled(true);

                                Toast.makeText(ChatActivity.this, getString(R.string.text_uploading_image_finish), Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                removeImageFile();
                                v.setEnabled(true);
                                Toast.makeText(ChatActivity.this, getString(R.string.text_something_wrong), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Clean image file
                        removeImageFile();

                        // Enable Send button
                        v.setEnabled(true);

                        Toast.makeText(ChatActivity.this, getString(R.string.text_something_wrong), Toast.LENGTH_SHORT).show();
                    }
                });

                // Clean imageInfoView
                imageInfoView.setVisibility(View.GONE);
                imageInfoView.setText("");
                buttonCancel.setVisibility(View.GONE);
                buttonImage.setVisibility(View.VISIBLE);
                buttonRecord.setVisibility(View.VISIBLE);
                editMessage.setVisibility(View.VISIBLE);
                editMessage.setText("");
            }
        }

        if (v.getId() == R.id.btnCancel) {
            // User no longer wants a image, or record, to send with the next message
            // so simply remove resources and close buttonCancel
            buttonRecord.setVisibility(View.VISIBLE);
            buttonImage.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.GONE);
            // buttonStartRecord is visible together with cancel before recording starts, so it is
            // hidden here. During recording cancel itself is hidden.
            buttonStartRecord.setVisibility(View.GONE);

            // Return to normal chat window
            // 1. Bring editMessage back normal
            editMessage.setVisibility(View.VISIBLE);
            editMessage.setText("");
            // 2. Clean imageInfoView and recordInfoView
            recordInfoView.setVisibility(View.GONE);
            recordInfoView.setText("");
            imageInfoView.setVisibility(View.GONE);
            imageInfoView.setText("");
            // 3. Remove cache
            removeImageFile();
            removeRecordFile();
        }

        if (v.getId() == R.id.btnRecord) {
            // Allow user to upload a customized audio in record mode
            // Record button was pressed, should first ask for record permission
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                // Request permission first
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                // 1. Show buttonCancel and buttonStartRecord
                editMessage.setVisibility(View.GONE);
                editMessage.setText("");
                buttonImage.setVisibility(View.GONE);
                buttonRecord.setVisibility(View.GONE);
                buttonCancel.setVisibility(View.VISIBLE);
                buttonStartRecord.setVisibility(View.VISIBLE);
            }
        }

        // startRecordAudio reports failure as false, which leaves the start button and cancel in
        // place.
        if (v.getId() == R.id.buttonStartRecord) {
            // Button to start recording
            if (!recordUtil.startRecordAudio()) {
                Toast.makeText(this, getString(R.string.text_something_wrong), Toast.LENGTH_LONG).show();
            } else {
                // 2. Make buttonStartRecord gone
                buttonCancel.setVisibility(View.GONE);
                buttonStartRecord.setVisibility(View.GONE);
                buttonStopRecord.setVisibility(View.VISIBLE);
                // This label is replaced by the running elapsed-time text each time handler
                // receives what 2.
                buttonStopRecord.setText(R.string.text_stop_record_first);
            }
        }

        // Gives the same UI result as handler what 1 through alertRecordStoped. The info text
        // reads the last elapsedTime and the size of the file at AUDIO_FILE_PATH.
        if (v.getId() == R.id.buttonStopRecord) {
            // Stop Button was pressed, recording should be stopped
            recordUtil.stopRecordAudio();

            // Update UI
            buttonStopRecord.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.VISIBLE);
            recordInfoView.setVisibility(View.VISIBLE);
            recordInfoView.setText(getRecordFileInfo());
        }

        // Uses the same permission gate as recording, but with request code 4 and the camera
        // permission first.
        if (v.getId() == R.id.btnPhoto) {
            if (
                    checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request permission first
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
            } else {
                PopupMenu popupMenu = new PopupMenu(this, buttonImage);
                popupMenu.getMenuInflater().inflate(R.menu.image_menu, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Cleared before either option, so an earlier gallery uri cannot override
                        // a new camera capture, and a new pick counts only once it passes the size
                        // check.
                        selectedImageUri = null;
                        switch (item.getItemId()) {
                            case R.id.takePicture:
                                // Take photo using Camera
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // When no app can handle the capture intent, the tap does nothing.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    //Create a file to store the image taken
                                    File image = FileUtil.createNewFile(IMAGE_FILE_PATH);
                                    Uri imageUri = FileProvider.getUriForFile(ChatActivity.this, "com.evlalor.chatapp.fileprovider", image);
                                    // Put output extra to allow capture
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    startActivityForResult(intent, 5);
                                }

                                break;
                            case R.id.chooseGallery:
                                // Pick an image from documents
                                Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                photoPickerIntent.setType("image/*");
                                // Single selection only, although onActivityResult still handles a
                                // ClipData result.
                                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                                startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.text_select_image)), 1);
                                break;
                        }
                        return true;
                    }
                });

                popupMenu.show();
            }
        }

        // Same exit as onBackPressed, including the restart of the friend-chat service.
        if (v.getId() == R.id.back_button) {
            Intent returnIntent = new Intent();
            if (idFriend != null && !idFriend.isEmpty()) {
                returnIntent.putExtra("IDFRIEND", idFriend.get(0));
                setResult(Activity.RESULT_OK, returnIntent);
            }
            // User leaves activity, so ServiceFriendChat needs to be started again
            ServiceUtils.startServiceFriendChat(getApplicationContext());
            finish();
        }
    }


    /**
     * Show record result after recording stopped
     */
    private void alertRecordStoped() {
        // Mirrors the stop-button branch of onClick, for a stop signalled through handler what 1.
        buttonStopRecord.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.VISIBLE);
        recordInfoView.setVisibility(View.VISIBLE);
        recordInfoView.setText(getRecordFileInfo());
    }

    /**
     * Show elapsed time
     */
    private void showElapsedTime() {
        // Combines the stop label with the latest elapsedTime, so the stop button also serves as
        // the running timer.
        buttonStopRecord.setText(String.format(getString(R.string.text_record_text_format), getString(R.string.text_stop_record), elapsedTime));
    }

    /**
     * Format duration, size info into a beautiful string
     *
     * @return record result string
     */
    private String getRecordFileInfo() {
        // The size is the raw FileUtil.getSize value for the recording, shown next to elapsedTime
        // as the duration.
        return String.format(getString(R.string.text_record_result_format),
                getString(R.string.text_record_duration),
                elapsedTime,
                getString(R.string.text_record_size),
                FileUtil.getSize(AUDIO_FILE_PATH)
        );
    }

    private void removeRecordFile() {
        // Stays silent when no recording exists, for example after cancel before recording; a
        // toast appears only when an existing file cannot be deleted.
        if (!FileUtil.exists(AUDIO_FILE_PATH)) {
            return;
        }
        if (!FileUtil.delete(AUDIO_FILE_PATH))
            Toast.makeText(this, getString(R.string.text_record_file_delete_failed), Toast.LENGTH_LONG).show();
    }

    private void removeImageFile() {
        // Forgets the gallery uri too, so a later camera upload reads IMAGE_FILE_PATH instead of
        // an old pick. The picked document itself is never deleted.
        selectedImageUri = null;
        if (!FileUtil.exists(IMAGE_FILE_PATH)) {
            return;
        }
        if (!FileUtil.delete(IMAGE_FILE_PATH))
            Toast.makeText(this, getString(R.string.text_image_file_delete_failed), Toast.LENGTH_LONG).show();
    }

    // what 2: elapsed time update, what 1: recording stopped
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Bound to the main looper, so messages sent to it from any thread are handled on the UI
        // thread, where views may be touched. Other what values are ignored.
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 2:
                    // Stored before display so that getRecordFileInfo later shows the final value
                    // when recording stops.
                    elapsedTime = msg.arg1;
                    showElapsedTime();
                    break;

                case 1:
                    alertRecordStoped();
                    break;
            }
        }
    };
}

/*
 * Drives ChatActivity for room room42 with friend anna02 against the database seeded through
 * TestData. Covers messages shown live and split by sender, sending encrypted text, recorded audio
 * and pictures from gallery or camera, the recording timer and its maximum, uploads whose link
 * fails, permission answers, the report dialog, and what leaving the room does. Each test calls
 * open(), then works the screen through view ids with click(), which idles the main looper so
 * database callbacks and timers run before the asserts. Stored messages are read back with
 * stored() and decrypted with the EncryptUtil the app uses; types 1, 2 and 3 are text, audio and
 * image.
 */
package com.evlalor.chatapp.activity.main;

import static com.evlalor.chatapp.TestData.app;
import static com.evlalor.chatapp.TestData.idle;
import static com.evlalor.chatapp.TestData.say;
import static com.evlalor.chatapp.TestData.snapshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.TestData;
import com.evlalor.chatapp.activity.dialog.ReportDialog;
import com.evlalor.chatapp.service.ServiceFriendChat;
import com.evlalor.chatapp.shared.Constant;
import com.evlalor.chatapp.util.EncryptUtil;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Room id passed in the intent; messages are read and written under chats/room42.
     */
    private static final String ROOM = "room42";
    /**
     * The friend's user id, sent as the single entry of the id list.
     */
    private static final String FRIEND = "anna02";

    private ChatActivity activity;

    /** A microphone that another app holds. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("busy");
        }
    }

    @Before
    public void setUp() {
        // Empty database and SELF signed in before every test.
        TestData.reset();
    }

    private ActivityController<ChatActivity> open() {
        ArrayList<CharSequence> idFriend = new ArrayList<>();
        idFriend.add(FRIEND);
        // The three extras ChatActivity reads: the friend name for the title, the friend id list
        // and the room id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(Constant.INTENT_KEY_CHAT_FRIEND, "Anna")
                .putCharSequenceArrayListExtra(Constant.INTENT_KEY_CHAT_ID, idFriend)
                .putExtra(Constant.INTENT_KEY_CHAT_ROOM_ID, ROOM);
        // setup() runs create, start and resume; idling afterwards delivers the room's existing
        // messages.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = controller.get();
        idle();
        // The controller is returned so tests can pause, stop or destroy the activity.
        return controller;
    }

    /** The room's stored messages, oldest first. */
    private ArrayList<HashMap<?, ?>> stored() {
        ArrayList<HashMap<?, ?>> messages = new ArrayList<>();
        // Push keys sort in insertion order, so children come back oldest first; each value is a
        // map whose whole numbers read back as Long, hence 1L, 2L and 3L below.
        for (DataSnapshot message : snapshot("chats/" + ROOM).getChildren())
            messages.add((HashMap<?, ?>) message.getValue());
        return messages;
    }

    private String decrypted(HashMap<?, ?> message) {
        // Stored text is ciphertext; this turns it back into the plain text or file URI.
        return EncryptUtil.getInstance(activity).decryptMsg((String) message.get("text"));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after each click lets listeners, uploads and posted UI work finish.
        idle();
    }

    private void grant(String device) {
        // Storage read and write are granted along with every device permission, as recording and
        // picking both need them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(device,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void startRecording() {
        // With RECORD_AUDIO granted, btnRecord shows the record panel and buttonStartRecord starts
        // recording.
        grant(Manifest.permission.RECORD_AUDIO);
        click(R.id.btnRecord);
        click(R.id.buttonStartRecord);
    }

    /** Opens the photo menu, picks the gallery and returns the chooser it started. */
    private Intent galleryChooser() {
        // Camera is granted first because the photo button asks for it before showing its menu.
        grant(Manifest.permission.CAMERA);
        click(R.id.btnPhoto);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.chooseGallery, 0);
        // Picking the gallery must start a chooser for a result; its intent is kept so a result
        // can be delivered to it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private File galleryPick(long bytes) throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (RandomAccessFile file = new RandomAccessFile(picked, "rw")) {
            // setLength gives a file of the wanted size without writing its bytes, e.g. 6 MB for
            // the too-big case.
            file.setLength(bytes);
        }
        // Returns the picked file as a file URI, as a gallery app would.
        shadowOf(activity).receiveResult(galleryChooser(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return picked;
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomShowsDecryptedMessagesLiveOwnAndFriendsApart() {
        // Two messages exist before the room opens and one arrives after, so both the first load
        // and the live listener are covered.
        say(ROOM, FRIEND, "hello", 1);
        say(ROOM, TestData.SELF, "file:///voice.m4a", 2);
        open();
        say(ROOM, FRIEND, "file:///photo.png", 3);

        assertEquals("Anna", text(R.id.textRoomName));
        RecyclerView list = (RecyclerView) view(R.id.recycleChat);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // Position 0 is from Anna, position 1 from SELF.
        assertEquals(ChatActivity.VIEW_TYPE_FRIEND_MESSAGE, adapter.getItemViewType(0));
        assertEquals(ChatActivity.VIEW_TYPE_USER_MESSAGE, adapter.getItemViewType(1));
        // One holder is reused for all three positions, so each bind must set text and visibility
        // afresh.
        ListMessageAdapter.ItemMessageViewHolder holder = (ListMessageAdapter.ItemMessageViewHolder) adapter.createViewHolder(list, 1);
        adapter.bindViewHolder(holder, 0);
        assertEquals("hello", holder.textContent.getText().toString());
        adapter.bindViewHolder(holder, 1);
        // An audio message shows a label instead of its URI and gets a click listener.
        assertEquals(activity.getString(R.string.text_audio_message), holder.textContent.getText().toString());
        assertTrue(holder.textContent.hasOnClickListeners());
        adapter.bindViewHolder(holder, 2);
        // An image message hides the text and shows the image view.
        assertEquals(View.GONE, holder.textContent.getVisibility());
        assertEquals(View.VISIBLE, holder.imageContent.getVisibility());
    }

    @Test
    public void sendsEncryptedTextAndNothingWhenEmpty() {
        open();
        // An empty field sends nothing and leaves the send button usable.
        click(R.id.btnSend);
        assertEquals(0, stored().size());
        assertTrue(view(R.id.btnSend).isEnabled());

        ((EditText) view(R.id.editWriteMessage)).setText("hi Anna");
        click(R.id.btnSend);

        HashMap<?, ?> message = stored().get(0);
        // The stored text differs from the typed text but decrypts back to it.
        assertNotEquals("hi Anna", message.get("text"));
        assertEquals("hi Anna", decrypted(message));
        assertEquals(TestData.SELF, message.get("idSender"));
        assertEquals(ROOM, message.get("idReceiver"));
        assertEquals(1L, message.get("type"));
        assertEquals("", text(R.id.editWriteMessage));
        // The sent message shows up through the room's own listener.
        assertEquals(1, ((RecyclerView) view(R.id.recycleChat)).getAdapter().getItemCount());
    }

    @Test
    public void recordsAudioShowsTimeAndSizeAndSendsIt() throws Exception {
        open();
        startRecording();
        // The recording file is written by hand: 3 x 1024 bytes at record_audio in the files dir,
        // the path the app records to.
        Files.write(new File(activity.getFilesDir(), "record_audio").toPath(), new byte[3 * 1024]);
        // Advances the looper clock by 3 s so the stop button's running time reaches 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("Stop (3 s)", text(R.id.buttonStopRecord));
        click(R.id.buttonStopRecord);
        // Size is bytes / 1024 in whole KB: 3072 bytes gives 3 KB.
        assertEquals("Duration: 3 s, Size: 3 KB", text(R.id.recordResultView));
        click(R.id.btnSend);

        HashMap<?, ?> message = stored().get(0);
        assertEquals(2L, message.get("type"));
        // The message text decrypts to a file URI of the uploaded copy, under storage/record in
        // the files dir.
        File uploaded = new File(Uri.parse(decrypted(message)).getPath());
        assertTrue(uploaded.getPath().contains("/storage/record/"));
        assertEquals(3 * 1024, uploaded.length());
        // Sending deletes the recording and returns to text entry.
        assertFalse(new File(activity.getFilesDir(), "record_audio").exists());
        assertEquals(View.VISIBLE, view(R.id.editWriteMessage).getVisibility());
    }

    @Test
    public void recordingStopsByItselfAtMaximum() {
        open();
        startRecording();
        // Two minutes pass, well past the 60 s the result reports as the stopping point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertEquals(View.GONE, view(R.id.buttonStopRecord).getVisibility());
        // No recording file was written, so the size reads 0 KB.
        assertEquals("Duration: 60 s, Size: 0 KB", text(R.id.recordResultView));
    }

    @Test
    public void sendShowsFailureWhenDownloadLinkIsRefused() throws Exception {
        open();
        startRecording();
        Files.write(new File(activity.getFilesDir(), "record_audio").toPath(), new byte[1024]);
        click(R.id.buttonStopRecord);
        // The recording is sent and its upload lost; the same is then done for a gallery photo.
        sendLosingUpload("record");

        galleryPick(1024);
        sendLosingUpload("photo");
    }

    /** Sends, then loses the uploaded file before its download link is asked for. */
    private void sendLosingUpload(String folder) {
        // No idle after the click, so the uploaded file can be deleted before the download-link
        // request runs.
        view(R.id.btnSend).performClick();
        // listFiles() returns null for a missing folder, so the upload must already have written
        // its file by the time the click returns.
        for (File uploaded : new File(activity.getFilesDir(), "storage/" + folder).listFiles())
            uploaded.delete();
        idle();
        // The refused link shows a toast, re-enables send and stores no message.
        assertToast(R.string.text_something_wrong);
        assertTrue(view(R.id.btnSend).isEnabled());
        assertEquals(0, stored().size());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recorderThatCannotStartLeavesStartButton() {
        open();
        // With the busy microphone prepare() throws, so recording fails at start.
        startRecording();

        assertToast(R.string.text_something_wrong);
        assertEquals(View.VISIBLE, view(R.id.buttonStartRecord).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonStopRecord).getVisibility());
    }

    @Test
    public void permissionAnswersAreToldForRecordAndCamera() {
        open();
        // No permission is granted, so btnRecord asks with request code 2 and the start button
        // stays hidden.
        click(R.id.btnRecord);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, view(R.id.buttonStartRecord).getVisibility());
        String[] none = {};
        // Answers are fed in directly; only the grant result decides which toast shows.
        activity.onRequestPermissionsResult(2, none, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.text_accept_record_permission);
        activity.onRequestPermissionsResult(2, none, new int[]{PackageManager.PERMISSION_GRANTED});
        assertToast(R.string.text_granted_record_permission);

        click(R.id.btnPhoto);
        // The photo button asks with request code 4.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4, none, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.text_accept_camera_permission);
        activity.onRequestPermissionsResult(4, none, new int[]{PackageManager.PERMISSION_GRANTED});
        assertToast(R.string.text_granted_camera_permission);
    }

    @Test
    public void picksImageFromGalleryAndSendsIt() throws Exception {
        open();
        File picked = galleryPick(10 * 1024);

        // Size is shown in KB with one decimal: 10240 bytes gives 10.0 KB.
        assertEquals("Image: 10.0 KB", text(R.id.photoResultView));
        click(R.id.btnSend);

        HashMap<?, ?> message = stored().get(0);
        assertEquals(3L, message.get("type"));
        File uploaded = new File(Uri.parse(decrypted(message)).getPath());
        assertTrue(uploaded.getPath().contains("/storage/photo/"));
        // The uploaded copy keeps the picked file's size.
        assertEquals(picked.length(), uploaded.length());
        // Sending clears the photo label.
        assertEquals("", text(R.id.photoResultView));
    }

    @Test
    public void imagePickRefusesTooBigAndNoPick() throws Exception {
        open();
        // 6 MB is refused as too big and nothing is attached.
        galleryPick(6 * 1024 * 1024);
        assertToast(R.string.text_file_too_big);
        assertEquals("", text(R.id.photoResultView));

        // A cancelled pick with no data is refused too, leaving nothing to send.
        shadowOf(activity).receiveResult(galleryChooser(), Activity.RESULT_CANCELED, null);
        assertToast(R.string.text_pick_no_image);
        click(R.id.btnSend);
        assertEquals(0, stored().size());
    }

    @Test
    public void cameraCaptureGoesThroughFileProviderAndCancelRemovesIt() throws Exception {
        open();
        // A camera app must answer ACTION_IMAGE_CAPTURE for the capture to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("camera"));
        grant(Manifest.permission.CAMERA);
        click(R.id.btnPhoto);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.takePicture, 0);

        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through this FileProvider URI, which maps to capture_image in the
        // files dir.
        assertEquals("content://com.evlalor.chatapp.fileprovider/files/capture_image", output.toString());
        File image = new File(activity.getFilesDir(), "capture_image");
        // 2048 bytes are written where the camera would write, then OK is returned with no data:
        // 2048 / 1024 shows as 2.0 KB.
        Files.write(image.toPath(), new byte[2048]);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Image: 2.0 KB", text(R.id.photoResultView));

        // Cancel deletes the captured file, clears the label and swaps the cancel button back for
        // the message field.
        click(R.id.btnCancel);
        assertFalse(image.exists());
        assertEquals("", text(R.id.photoResultView));
        assertEquals(View.VISIBLE, view(R.id.editWriteMessage).getVisibility());
        assertEquals(View.GONE, view(R.id.btnCancel).getVisibility());
    }

    @Test
    public void reportSendsReasonForFriendButNotEmptyOne() {
        open();
        // Confirming the report dialog with an empty reason only shows a toast.
        click(R.id.report_button);
        ((ReportDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertToast(R.string.text_report_empty);

        click(R.id.report_button);
        ReportDialog dialog = (ReportDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("spam");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertToast(R.string.text_report_sent);

        // The report is stored under reports/ plus the friend's id, with the reason and the
        // reporter's id.
        DataSnapshot reports = snapshot("reports/" + FRIEND);
        assertEquals(1, reports.getChildrenCount());
        HashMap<?, ?> report = (HashMap<?, ?>) reports.getChildren().iterator().next().getValue();
        assertEquals("spam", report.get("reason"));
        assertEquals(TestData.SELF, report.get("idReporter"));
    }

    @Test
    public void leavingByBackButtonHomeOrSystemBackReturnsFriendAndRestartsService() {
        // Way 0 is the on-screen back button, 1 the toolbar home item, 2 system back after the
        // activity is paused and stopped.
        for (int way = 0; way < 3; way++) {
            ActivityController<ChatActivity> controller = open();
            // Opening the room stops ServiceFriendChat.
            assertEquals(ServiceFriendChat.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
            if (way == 0) click(R.id.back_button);
            if (way == 1) activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            // For ways 0 and 1 this runs after the activity has already begun finishing.
            controller.pause().stop();
            if (way == 2) activity.onBackPressed();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The result carries the friend's id under IDFRIEND.
            assertEquals(FRIEND, shadowOf(activity).getResultIntent().getCharSequenceExtra("IDFRIEND").toString());
            // Leaving starts ServiceFriendChat again; the stopped and started queues are each read
            // once per round, so the rounds stay paired.
            assertEquals(ServiceFriendChat.class.getName(),
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void leftRoomStopsListeningAndRecording() {
        ActivityController<ChatActivity> controller = open();
        // Recording is running when the activity is destroyed.
        startRecording();
        controller.pause().stop().destroy();
        // A message sent after leaving must not reach the list.
        say(ROOM, FRIEND, "too late", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(0, ((RecyclerView) view(R.id.recycleChat)).getAdapter().getItemCount());
        // 3 s later the stop button still shows text_stop_record_first, not a running time such as
        // Stop (3 s).
        assertEquals(activity.getString(R.string.text_stop_record_first), text(R.id.buttonStopRecord));
    }
}

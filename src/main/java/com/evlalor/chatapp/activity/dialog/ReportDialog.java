/*
 * Builds a dialog with one text field; the send button trims the reason, refuses an empty one with
 * a toast, and otherwise writes one report map to the database.
 */
package com.evlalor.chatapp.activity.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.evlalor.chatapp.R;
import com.evlalor.chatapp.shared.SharedInstance;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

/**
 * Asks why a user (or a room) is reported and sends the report under reports/id.
 */
public class ReportDialog extends AlertDialog {
    public ReportDialog(final Context context, final String id) {
        super(context);
        final EditText reasonView = new EditText(context);
        setTitle(R.string.text_report_title);
        setView(reasonView);
        setButton(BUTTON_POSITIVE, context.getString(R.string.text_report_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming first means a reason of only spaces counts as empty, and nothing is
                // written.
                String reason = reasonView.getText().toString().trim();
                if (reason.isEmpty()) {
                    Toast.makeText(context, R.string.text_report_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                HashMap<String, Object> report = new HashMap<>();
                report.put("idReported", id);
                // SharedInstance.userSelf must be set by now, as MainActivity does on launch; a
                // null user throws here.
                report.put("idReporter", SharedInstance.userSelf.id);
                report.put("reason", reason);
                report.put("timestamp", System.currentTimeMillis());
                // push() makes a new unique child key, so repeated reports of the same id sit side
                // by side under reports/id. The toast follows at once, without waiting for the
                // write.
                FirebaseDatabase.getInstance().getReference().child("reports/" + id).push().setValue(report);
                Toast.makeText(context, R.string.text_report_sent, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

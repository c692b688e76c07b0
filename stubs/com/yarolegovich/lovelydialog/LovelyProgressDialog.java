/*
 * Stand-in for LovelyDialog's progress dialog (see LovelyDialog): shows a spinner.
 */
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LovelyProgressDialog extends LovelyDialog<LovelyProgressDialog> {
    public LovelyProgressDialog(Context context) {
        super(context);
    }

    @Override
    AlertDialog.Builder complete(AlertDialog.Builder builder) {
        return builder.setView(new ProgressBar(context));
    }
}

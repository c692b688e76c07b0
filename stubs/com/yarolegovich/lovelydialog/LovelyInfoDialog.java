/*
 * Stand-in for LovelyDialog's info dialog (see LovelyDialog): shows an OK button.
 */
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;

public class LovelyInfoDialog extends LovelyDialog<LovelyInfoDialog> {
    public LovelyInfoDialog(Context context) {
        super(context);
    }

    @Override
    AlertDialog.Builder complete(AlertDialog.Builder builder) {
        return builder.setPositiveButton(android.R.string.ok, null);
    }
}

/*
 * Stand-in for LovelyDialog, which is not served here: an AlertDialog whose title sits on a band
 * in the top colour, above the message. Settings are kept, so one instance can be set again and
 * shown again.
 */
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public abstract class LovelyDialog<T extends LovelyDialog<T>> {
    final Context context;
    private String title, message;
    private int topColorRes;
    private boolean cancelable = true;
    private AlertDialog dialog;

    LovelyDialog(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return self();
    }

    public T setTopColorRes(int colorRes) {
        topColorRes = colorRes;
        return self();
    }

    public T setTopTitle(int titleRes) {
        return setTopTitle(context.getString(titleRes));
    }

    public T setTopTitle(String title) {
        this.title = title;
        return self();
    }

    public T setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public T setMessage(String message) {
        this.message = message;
        return self();
    }

    /** Adds what this kind of dialog shows below the message. */
    abstract AlertDialog.Builder complete(AlertDialog.Builder builder);

    public AlertDialog show() {
        TextView top = new TextView(context);
        top.setText(title);
        top.setTextColor(Color.WHITE);
        top.setTextSize(20);
        top.setPadding(48, 32, 48, 32);
        if (topColorRes != 0) top.setBackgroundColor(context.getColor(topColorRes));
        dialog = complete(new AlertDialog.Builder(context)
                .setCustomTitle(top)
                .setMessage(message)
                .setCancelable(cancelable))
                .show();
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}

/*
 * Shows a one-button alert that only its button can close; the button then runs the listener.
 */
package com.tormerex.sohacare2020.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {
    public interface OnAcceptListener {
        void onAccept();
    }

    public static void showDialogAccept(Activity activity, String message, String buttonText, OnAcceptListener listener) {
        // A finishing activity gets no dialog, and the listener then never runs.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    dialog.dismiss();
                    listener.onAccept();
                })
                .show();
    }
}

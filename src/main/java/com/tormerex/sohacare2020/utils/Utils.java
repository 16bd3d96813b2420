/*
 * Static app-wide flags, plus small helpers for the keyboard, clipboard, file size, stored soap
 * token, network check and transparent dialogs.
 */
package com.tormerex.sohacare2020.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class Utils {
    /** True from a screen's onPause until the next onResume. */
    public static boolean isPause = false;
    /** Set by sign-in. */
    public static boolean isAdmin = false;
    public static int widthRoot = 0;
    public static int heightRoot = 0;

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new unattached View supplies the window token passed to the
        // input method manager.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
    }

    /** Size of the file in megabytes; 0 for a missing file. */
    public static double getSizeFile(String path) {
        // File.length() is 0 for a missing file; e.g. 5,242,880 bytes gives 5.0 and 524,288 gives
        // 0.5.
        return new File(path).length() / (1024.0 * 1024.0);
    }

    public static String getSoapAccessToken(Context context) {
        // Empty string when none is stored, as PrefUtils.getString gives.
        return PrefUtils.getString(context, "SOAP_ACCESS_TOKEN");
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isInternetConnected(context);
    }

    public static void transparentDialog(Dialog dialog) {
        // A dialog without a window is left unchanged.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}

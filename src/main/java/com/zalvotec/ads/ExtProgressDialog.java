package com.zalvotec.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Progress dialog shown safely: not over a finishing activity, and without throwing when the
 * activity's window is already gone.
 */
public class ExtProgressDialog {

    /**
     * Same arguments as ProgressDialog.show().
     *
     * @return the shown dialog, or null if it could not be shown
     */
    @Nullable
    public static ProgressDialog showSafe(@NonNull Activity activity, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        // A finishing activity gets no dialog. Callers receive null and must check for it before
        // they use or dismiss the result.
        if (activity.isFinishing()) {
            return null;
        }
        try {
            // Any runtime exception from show() turns into a null result, so callers see one
            // outcome for every failure.
            return ProgressDialog.show(activity, title, message, indeterminate, cancelable, cancelListener);
        } catch (RuntimeException e) {
            // e.g. WindowManager.BadTokenException: the activity's window is gone
            e.printStackTrace();
            return null;
        }
    }
}

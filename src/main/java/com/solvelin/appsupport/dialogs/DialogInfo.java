/*
 * Shows a one-button information dialog and reports its end through an optional
 * CompletionListener. display configures the builder, then creates and shows the dialog inside the
 * Runnable handed to AH.runOnUiThread. OK and cancel both report true. An exception while building
 * reports false together with the exception and sends a debug event. showWithInvertedParams takes
 * the message before the title and passes no listener.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogInfo {

  public static void showWithInvertedParams(@NonNull Activity activity, @NonNull CharSequence message, @NonNull CharSequence title, @Nullable CharSequence okText) {
    display(activity, title, message, okText, null);
  }

  public static void display(@NonNull Activity activity, @NonNull CharSequence title, @NonNull CharSequence message, @Nullable CharSequence okText, @Nullable final CompletionListener onComplete) {
    try {
      final AlertDialog.Builder builder = new ExtAlertDialog.Builder(activity)
          .setTitle(title)
          .setMessage(message)
          .setPositiveButton(okText==null ? activity.getString(R.string.t_Ok) : okText, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();

              if(onComplete!=null)
                onComplete.onComplete(true);
            }
          });
      // The cancel listener is installed only when someone is listening.
      if(onComplete!=null)
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            onComplete.onComplete(true);
          }
        });

      AH.runOnUiThread(activity, new Runnable() {
        @Override public void run() {
          builder.create().show();
        }
      });
    } catch (Exception e) {
      if(onComplete!=null)
        onComplete.onComplete(false, e);

      e.printStackTrace();
      A.sendDebugEvent("DialogInfo.show() exception", "e=" + D.getExceptionInfo(e));
    }
  }
}

/*
 * Shows a yes/no confirmation dialog built with ExtAlertDialog.Builder and reports the answer as a
 * Boolean. The two shorter overloads read the localized t_Yes and t_No strings and forward to the
 * six-argument overload, which does the building. The Runnable overload wraps its listener so it
 * runs only when the answer is true.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.runnables.Runnable1;

public class DialogConfirm {
  /**
   * A "No" click or a cancel reaches the wrapper as false and runs nothing, so onOkListener sees
   * only confirmations.
   */
  public static void show(Context context, CharSequence title, CharSequence message, final Runnable onOkListener) {
    show(context, title, message, context.getResources().getString(R.string.t_Yes),
        context.getResources().getString(R.string.t_No),
        new Runnable1<Boolean>() {
          @Override public void run(Boolean ok) {
            // ok is unboxed here; the full overload only ever passes the literals true and false,
            // so it is never null.
            if (ok) onOkListener.run();
          }
        });
  }

  public static void show(Context context, CharSequence title, CharSequence message, Runnable1<Boolean> onOkListener) {
    show(context, title, message, context.getResources().getString(R.string.t_Yes),
        context.getResources().getString(R.string.t_No),
        onOkListener);
  }

  /**
   * The positive button reports true, and the negative button reports false. A cancel, such as a
   * back press, also reports false, so callers get a boolean either way.
   */
  public static void show(Context context, CharSequence title, CharSequence message, CharSequence yesText, CharSequence noText, final Runnable1<Boolean> onConfirmListener) {
    AlertDialog.Builder builder = new ExtAlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        onConfirmListener.run(true);
      }
    })
        .setNegativeButton(noText, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            onConfirmListener.run(false);
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialogInterface) {
            onConfirmListener.run(false);
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}

/*
 * Shows a full-screen loading dialog with a white indeterminate spinner, which can be hidden, and
 * returns it so the caller can dismiss it. It returns null when the activity is finishing, so
 * callers must check for null.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;

import com.solvelin.appsupport.R;

public class DialogLoading {
  public static Dialog show(@NonNull Activity activity, boolean displayProgressBar) {
    if(activity.isFinishing())
      return null;

    Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    dialog.setContentView(R.layout.dialog_loading);
    // With cancel disabled, a back press cannot close the dialog; only the caller's dismiss() can.
    dialog.setCancelable(false);

    ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.loading_progress);
    // SRC_ATOP paints white over the spinner's own pixels, keeping its shape while turning it
    // white.
    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    if(!displayProgressBar)
      progressBar.setVisibility(View.GONE);

    dialog.show();
    return dialog;
  }
}

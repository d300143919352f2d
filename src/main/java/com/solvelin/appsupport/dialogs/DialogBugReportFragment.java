/*
 * Shows a dialog where the user describes a bug, then hands an e-mail draft to a chooser of
 * sending apps. The draft's body is the typed text followed by the device information from
 * getDeviceInfo, so the user reviews and sends the mail from the app they pick.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import androidx.fragment.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/* Asks the user what went wrong and composes an e-mail to the developer with it and the device
 * information; the user sends it from the e-mail app.
 */
public class DialogBugReportFragment extends DialogFragment {

  public static void show(final Activity activity) {
    A.sendBehaviorEvent("bug report", "opened dialog");

    // Held final so the click listener, which runs after show has returned, can still read the
    // strings.
    final Resources res = activity.getResources();
    final EditText comment = new EditText(activity);
    comment.setHint(R.string.t_Describe_the_bug);
    comment.setMinLines(3);

    AlertDialog.Builder builder = new ExtAlertDialog.Builder(activity);
    builder.setTitle(R.string.t_Report_a_bug);
    builder.setView(comment);
    // A null listener just closes the dialog, with no draft made.
    builder.setNegativeButton(R.string.t_Cancel, null);
    builder.setPositiveButton(R.string.t_Send_Email, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        A.sendBehaviorEvent("bug report", "submitted");
        try {
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType("plain/text");
          i.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@vendor.example"});
          i.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.t_Report_a_bug) + ": " + res.getString(R.string.t_app_title));
          // The body is the typed text, a blank line, then the device information.
          i.putExtra(Intent.EXTRA_TEXT, comment.getText() + "\n\n" + getDeviceInfo(activity));
          activity.startActivity(Intent.createChooser(i, res.getString(R.string.t_Send_Email)));
          // Dismissed only once the chooser has started; if anything in the block throws, the
          // dialog stays open and the error's message is shown as a toast.
          dialog.dismiss();
        } catch (Throwable throwable) {
          Toast.makeText(activity.getApplicationContext(), throwable.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    });
    builder.show();
  }

  static String getDeviceInfo(Activity activity) {
    String version;
    try {
      // The versionName of the installed package; any failure in this lookup gives "?" instead.
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (Exception e) {
      version = "?";
    }
    return "App: " + activity.getPackageName() + " " + version + "\nDevice: " + D._getDeviceName() + "\n" + D.getStandardInfo();
  }
}

/*
 * Builds and shows a rating dialog from the static show(Activity) using a plain AlertDialog. The
 * chosen star count is kept in default SharedPreferences under "store_user_rating" and preloaded
 * the next time. Submit saves the rounded rating and opens an email chooser with the rating in the
 * subject and the typed comment as the body. The rating listener updates a description line and
 * reacts to five stars. Each user step sends a behavior event through A.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

/* Shows a feedback dialog that lets users rate the app and send a review by email;
 * a five-star rating opens the app's store page.
 */
public class DialogFeedbackFragment extends DialogFragment {

  public static void show(final Activity activity) {
    A.sendBehaviorEvent("review", "opened dialog");

    final Resources res = activity.getResources();
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_feedback, null);

    final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
    final EditText comment = (EditText) view.findViewById(R.id.comment);
    final TextView ratingDescription = (TextView) view.findViewById(R.id.rating_description);
    // The descriptions are indexed by rounded rating minus one, so the array needs entries for
    // indexes 0 to 4.
    final String[] descs = res.getStringArray(R.array.t_review_rating_description);

    AlertDialog.Builder builder = new ExtAlertDialog.Builder(activity);
    builder.setTitle(R.string.t_Rate_this_app);
    builder.setView(view);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialogInterface) {
        A.sendBehaviorEvent("review", "cancelled");
      }
    });
    builder.setPositiveButton(R.string.t_Submit, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        A.sendBehaviorEvent("review", "submitted");
        try {
          // The float rating is rounded to an int, for example 3.5 becomes 4. This same value is
          // saved and put in the subject.
          int rating = Math.round(ratingBar.getRating());
          settings.edit().putInt("store_user_rating", rating).commit();

          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType("plain/text");
          i.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@vendor.example"});
          i.putExtra(Intent.EXTRA_SUBJECT,
              res.getString(R.string.t_Review) + ": " +
                  res.getString(R.string.t_app_title) +
                  " (" + (rating==0 ? "-" : rating) + "/5)");
          i.putExtra(Intent.EXTRA_TEXT, comment.getText().toString());
          activity.startActivity(Intent.createChooser(i,
              res.getString(R.string.t_Send_Email)));
          dialog.dismiss();
        } catch (Throwable throwable) {
          // Any failure while saving or launching the chooser is shown as a long toast carrying
          // the exception message.
          Toast toast = Toast.makeText(activity.getApplicationContext(), throwable.getMessage(), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    });
    // The dialog is created before the rating listener is set, so the listener can close it.
    final AlertDialog alertDialog = builder.create();
    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
      public void onRatingChanged(RatingBar ratingBar, float ratingValue, boolean fromUser) {
        // Programmatic changes are ignored, including the setRating at 252. Loading the stored
        // value therefore sends no event and never opens the store.
        if(!fromUser) return;

        A.sendBehaviorEvent("review", "set rating to " + ratingBar.getRating());

        // For 3 stars, ri is 2 and descs[2] is shown. For 0 stars, ri is -1 and the description is
        // left as it was.
        int ri = Math.round(ratingBar.getRating()) - 1;
        if(ri >= 0 && ri <= 4)
          ratingDescription.setText(descs[ri]);

        int rating = Math.round(ratingValue);
        if (rating >= 5) {
          try {
            AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName);
          } catch (Throwable throwable) {
            Toast toast = Toast.makeText(activity.getApplicationContext(), throwable.getMessage(), Toast.LENGTH_LONG);
            toast.show();
          }

          // The dialog is closed only when no comment was typed, so a written comment can still be
          // submitted.
          if (comment.getText().length() == 0) {
            // The rating is saved here only on the closing path. When a comment exists, it is
            // saved later by Submit.
            settings.edit().putInt("store_user_rating", rating).commit();

            alertDialog.dismiss();
          }
        }
      }
    });
    // On first use the default is 0, which selects no description.
    int initialRating = settings.getInt("store_user_rating", 0);
    ratingBar.setRating(initialRating);
    int ri = Math.round(ratingBar.getRating()) - 1;
    if(ri >= 0 && ri <= 4)
      ratingDescription.setText(descs[ri]);

    alertDialog.show();
  }
}

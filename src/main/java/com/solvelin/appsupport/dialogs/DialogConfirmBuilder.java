/*
 * An abstract AlertDialog.Builder for confirm dialogs whose subclasses decide in onButtonClick
 * whether a click closes the dialog. buttons() only stores labels. show() installs them with null
 * listeners, creates and shows the dialog, and then replaces each button's View click listener so
 * onButtonClick receives the clicked label. A missing label falls back to the t_No or t_Yes
 * resource, or to "No" or "Yes" if that lookup fails.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.solvelin.appsupport.R;
import com.zalvotec.analytics.A;

public abstract class DialogConfirmBuilder extends AlertDialog.Builder {
  protected CharSequence neutralText;
  protected CharSequence positiveText;
  protected CharSequence negativeText;

  public DialogConfirmBuilder(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence message) {
    super(context);

    setTitle(title);
    setMessage(message);
  }

  public DialogConfirmBuilder(@NonNull Context context, @NonNull CharSequence title, @NonNull View view) {
    super(context);

    setTitle(title);
    setView(view);
  }

  /**
   * Leaves neutralText unchanged, so a neutral label set earlier still appears.
   */
  public DialogConfirmBuilder buttons(CharSequence negativeText, CharSequence positiveText) {
    this.negativeText = negativeText;
    this.positiveText = positiveText;
    return this;
  }

  public DialogConfirmBuilder buttons(@NonNull CharSequence negativeText, @Nullable CharSequence neutralText, @NonNull CharSequence positiveText) {
    this.negativeText = negativeText;
    this.neutralText = neutralText;
    this.positiveText = positiveText;
    return this;
  }

  /**
   * Gets the clicked button's label, or null on cancel. Returning true keeps the dialog open, and
   * false dismisses it. The value returned on cancel is not used.
   */
  public abstract boolean onButtonClick(@Nullable CharSequence buttonText);

  @Override
  public AlertDialog show() {

    // The buttons are set in reverse order: the negative text goes on the positive button and vice versa.
    setPositiveButton(negativeText != null ? negativeText : getString(R.string.t_No, "No"), null);
    // The neutral button is added only when a label exists; the same check guards the listener at
    // 119.
    if(neutralText != null)
      setNeutralButton(neutralText, null);
    setNegativeButton(positiveText != null ? positiveText : getString(R.string.t_Yes, "Yes"), null);

    setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface di) {
        onButtonClick(null);
      }
    });

    AlertDialog dlg = create();
    dlg.show();

    // AlertDialog builds its buttons during show(), so the listeners must be attached after
    // dlg.show(). Setting a View listener replaces AlertDialog's automatic dismiss-on-click.
    _setButtonEvent(dlg, DialogInterface.BUTTON_NEGATIVE);
    if(neutralText != null)
      _setButtonEvent(dlg, DialogInterface.BUTTON_NEUTRAL);
    _setButtonEvent(dlg, DialogInterface.BUTTON_POSITIVE);

    return dlg;
  }


  // Falls back to the given default when the resource lookup throws NoSuchMethodError
  protected String getString(int resId, String defaultValue) {
    try {
      return getContext().getResources().getString(resId);
    } catch(NoSuchMethodError nsme) {
      A.sendDebugEvent("DialogConfirmBuilder.getString() NoSuchMethodError", "nsme=" + nsme.getMessage());
      return defaultValue;
    }
  }

  protected void _setButtonEvent(final AlertDialog dlg, int whichButton) {
    Button btn = dlg.getButton(whichButton);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Subclasses tell buttons apart only by label text. The button at BUTTON_POSITIVE carries
        // negativeText, yet its label still equals negativeText.
        Boolean b = onButtonClick(((Button) view).getText());
        if(b==null || !b)
          dlg.dismiss();
      }
    });
  }
}

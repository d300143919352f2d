/*
 * Dialog whose dismiss() goes through the activity's runOnUiThread and swallows failures there. It
 * reports them as a debug event unless the failure is the "not attached to window manager"
 * IllegalArgumentException. The nested Builder builds a titled message dialog with one OK button
 * that dismisses it. Its createAndShow() builds and shows the dialog on the UI thread and returns
 * the builder, not the dialog.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * More helpers for AndroidDialog
 */
public class ExtDialog
		extends Dialog
{
	Activity activity;

	public ExtDialog(Activity activity)
	{
		super(activity);
		this.activity = activity;
	}

	public ExtDialog(Activity activity, int theme)
	{
		super(activity, theme);
		this.activity = activity;
	}

	@NonNull
	public static Builder showDialog(@NonNull Context context, @StringRes int messageRes, @StringRes int titleRes)
	{
		return new Builder(context, messageRes, titleRes).createAndShow();
	}

	@NonNull
	public static Builder showDialog(@NonNull Context context, @NonNull String message, @NonNull String title)
	{
		return new Builder(context, message, title).createAndShow();
	}

	@Override
	public void dismiss()
	{
		// runOnUiThread runs the call at once when already on the UI thread, otherwise posts it,
		// so dismiss() can be called from any thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_dismissDialogSafeOnlyOnUI();
			}
		});
	}

	/**
	 * Dismisses the dialog without any rare errors like for "not attached to window"
	 */
	void _dismissDialogSafeOnlyOnUI()
	{
		try
		{
			super.dismiss();
		}
		catch (Throwable e)
		{
			// Only an IllegalArgumentException whose message mentions "not attached to window
			// manager" skips the analytics event; every failure is still printed.
			boolean isIgnoredExType = e instanceof IllegalArgumentException;
			isIgnoredExType = isIgnoredExType && e.getMessage() != null &&
					e.getMessage().contains("not attached to window manager");
			if (!isIgnoredExType)
				A.sendDebugEvent("ExtAlertDialog._dismissDialogSafeOnlyOnUI()", "e=" + D.getExceptionInfo(e));
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public static class Builder
			extends AlertDialog.Builder
	{
		public Builder(@NonNull Context context, @StyleRes int themeResId)
		{
			super(context, themeResId);
		}

		public Builder(@NonNull Context context)
		{
			super(context);
		}

		public Builder(@NonNull Context context, @StringRes int messageRes, @StringRes int titleRes)
		{
			// Ids are resolved with getText, which keeps styled text, and the button label comes
			// from R.string.t_Ok.
			this(context, context.getText(messageRes), context.getText(titleRes), context.getString(R.string.t_Ok));
		}

		public Builder(Context context, @NonNull CharSequence message, @NonNull CharSequence title)
		{
			this(context, message, title, context.getString(R.string.t_Ok));
		}

		public Builder(Context context, @NonNull CharSequence message, @NonNull CharSequence title, @NonNull CharSequence okButtonText)
		{
			super(context);
			setTitle(title);
			setMessage(message);

			setPositiveButton(okButtonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}

		@Override
		@Deprecated
		public AlertDialog create()
		{
			return super.create();
		}

		public Builder createAndShow()
		{
			AH.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Builder.super.create() calls AlertDialog.Builder's create directly,
					// bypassing the deprecated override above.
					Builder.super.create().show();
				}
			});
			return this;
		}

		@Override
		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener)
		{
			// Overridden only to return Builder, so chained calls keep this subtype.
			super.setOnDismissListener(listener);
			return this;
		}
	}
}

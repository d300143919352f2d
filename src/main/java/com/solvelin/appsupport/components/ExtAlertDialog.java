package com.solvelin.appsupport.components;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The AlertDialog form of ExtDialog, for callers that need setView()/setButton().
 * ExtDialog itself stays a plain Dialog, because an AlertDialog replaces the content view
 * that ExtDialog's users set.
 */
public class ExtAlertDialog
		extends AlertDialog
{
	public ExtAlertDialog(@NonNull Context context)
	{
		super(context);
	}

	/**
	 * ExtAlertDialog.Builder is ExtDialog's Builder.
	 */
	public static class Builder
			extends ExtDialog.Builder
	{
		/**
		 * It adds nothing to ExtDialog.Builder, so it builds exactly what that builder builds.
		 */
		public Builder(@NonNull Context context)
		{
			super(context);
		}
	}
}

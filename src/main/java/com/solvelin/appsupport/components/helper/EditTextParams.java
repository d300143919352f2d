package com.solvelin.appsupport.components.helper;

import android.widget.EditText;

/**
 * An EditText with the callback to run when its text has been changed (e.g. by NumpadPopupWindow).
 */
public class EditTextParams
{
	public EditText editText;
	/**
	 * This listener is not attached to editText; the code that changes the text must call it.
	 */
	public OnEditTextChangedListener onEditTextChangedListener;

	public EditTextParams(EditText editText, OnEditTextChangedListener onEditTextChangedListener)
	{
		this.editText = editText;
		this.onEditTextChangedListener = onEditTextChangedListener;
	}

	public interface OnEditTextChangedListener
	{
		void onTextChanged();
	}
}

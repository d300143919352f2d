package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;

/**
 * Numeric keypad shown below an EditText instead of the system keyboard. Keys edit the text at
 * its selection; closing the keypad (OK or a touch outside) reports the change.
 */
public class NumpadPopupWindow
		extends PopupWindow
{
	protected View anchor;
	protected EditTextParams params;

	/**
	 * @param anchor the view to show below; null for the edited EditText
	 * @param signed whether the keypad has a minus key
	 */
	public NumpadPopupWindow(Activity activity, View anchor, int themeResId, boolean signed)
	{
		// The theme wrapper gives the keypad the styles of themeResId; with no parent, the popup's
		// WRAP_CONTENT size applies.
		super(LayoutInflater.from(new ContextThemeWrapper(activity, themeResId)).inflate(R.layout.numpad_popup, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.anchor = anchor;

		ViewGroup keys = (ViewGroup)getContentView();
		View.OnClickListener onKey = new View.OnClickListener()
		{
			@Override
			public void onClick(View key)
			{
				onKey(key);
			}
		};
		// Every child of every row is a key, so the content view must hold only row ViewGroups.
		for (int r = 0; r < keys.getChildCount(); r++)
		{
			ViewGroup row = (ViewGroup)keys.getChildAt(r);
			for (int k = 0; k < row.getChildCount(); k++)
				row.getChildAt(k).setOnClickListener(onKey);
		}
		// INVISIBLE rather than GONE keeps the minus key's space, so the row layout doesn't shift.
		keys.findViewById(R.id.numpad_minus).setVisibility(signed ? View.VISIBLE : View.INVISIBLE);

		// a background lets a touch outside close the keypad
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// params is set by show(), so the keypad must be shown before it is dismissed.
				params.onEditTextChangedListener.onTextChanged();
			}
		});
	}

	public void show(EditTextParams params)
	{
		this.params = params;
		showAsDropDown(anchor != null ? anchor : params.editText);
	}

	protected void onKey(View key)
	{
		if (key.getId() == R.id.numpad_done)
		{
			dismiss();
			return;
		}
		EditText et = params.editText;
		Editable text = et.getText();
		// The selection may run backwards; start is always the smaller end.
		int start = Math.min(et.getSelectionStart(), et.getSelectionEnd());
		int end = Math.max(et.getSelectionStart(), et.getSelectionEnd());
		// A negative selection means none; the key then edits at the end of the text.
		if (start < 0)
			start = end = text.length();
		if (key.getId() == R.id.numpad_back)
		{
			// deletes the selection, or the character before the cursor
			if (start == end && start > 0)
				start--;
			text.delete(start, end);
		}
		else
		{
			// the cursor goes after what the EditText's filters let in
			int kept = text.length() - (end - start);
			text.replace(start, end, ((Button)key).getText());
			// E.g. "12", cursor at 2, key "3": kept is 2; if the filters let it in, the text is
			// "123" and the cursor goes to 2+3-2=3, otherwise it stays at 2.
			et.setSelection(start + text.length() - kept);
		}
	}
}

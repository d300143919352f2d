/*
 * Wraps a labelled EditText with an icon, inflated from a layout, and keeps the last committed
 * string in currentValue. setData must run first: it binds the EditText, fills the label, icon and
 * starting text, and installs the listeners. The listener hears each text edit with focusChanged
 * false, and hears the committed value with focusChanged true when the field loses focus.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * Allows editing a String setting represented by a label and an EditText. OnChangedListener.onChanged() is called when a new value is set from
 * user interface.
 */
public class LabelEdit extends LinearLayout  {
	Activity activity;
	EditText et;
	OnChangedListener onChangedListener;
	/**
	 * Raised only around setText in setValue; while it is set the focus-loss handler returns early
	 * without committing or notifying.
	 */
	boolean ignoreChangeEvents = false;
	String currentValue;

	public LabelEdit(Context context) {
		super(context);
		init(context);
	}

	public LabelEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LabelEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		// Fails fast for any non-Activity context because the keyboard helpers are later handed
		// this Activity.
		if (!(context instanceof Activity))
			throw new Error("Context must be an activity: context=" + context);
		activity = (Activity) context;
		addView(LayoutInflater.from(context).inflate(R.layout.label_edit, null));
	}

	public String getValue() {
		return currentValue;
	}

	public void setValue(String value) {
		// et is null until setData runs, so a value set earlier is dropped entirely, and
		// currentValue is not updated either.
		if (et != null) {
			currentValue = value;
			ignoreChangeEvents = true;
			et.setText(value);
			ignoreChangeEvents = false;
		}
	}

	public void setData(String label, int icon, String defaultValue, int inputType) {
		et = (EditText) findViewById(R.id.menu_action_edit);
		// An inputType of 0 means no type was chosen, so plain text input is used.
		et.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType); // default = text
		((TextView) findViewById(R.id.menu_action_text)).setText(label);
		((ImageView) findViewById(R.id.icon)).setImageResource(icon);
		currentValue = defaultValue;
		et.setText(currentValue);

		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
				// Gaining focus selects the whole text so typing replaces it. Losing focus copies
				// the text into currentValue, reports it with focusChanged true, then hides the
				// keyboard.
				if (v.isFocused()) {
					et.selectAll();
					AH.showKeyboard(activity);
				} else {
					if (ignoreChangeEvents)
						return;

					currentValue = et.getText().toString();

					if (onChangedListener != null)
						onChangedListener.onChanged(currentValue, true); // TODO: add setDirty()

					AH.hideKeyboard(activity, et);
				}
			}
		});

		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs for every edit, including setText() in setData() and setValue().
				if (onChangedListener != null)
					onChangedListener.onChanged(s.toString(), false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});


	}

	public void setOnChangedListener(OnChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

	public static interface OnChangedListener {
		public void onChanged(String value, boolean focusChanged);
	}



}

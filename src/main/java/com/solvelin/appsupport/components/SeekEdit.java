package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.components.helper.EditTextParams.OnEditTextChangedListener;
import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;

/**
 * Allows editing of a double setting represented by a seekbat and an EditText. OnChangeListener.onChanged() is called real time when seekbar is
 * changed.
 * 
 * Optionally the value can be shown as percent in the edit text. In this case the %d6 format is NOT applied. 
 */
public class SeekEdit extends LinearLayout {
	long lastTimeShownNumpad = 0;
	double currentValue;
	double minValue, maxValue;
	Activity activity;
	EditText et;
	SeekBar sb;
	TextView unit;
	OnChangedListener onChangedListener;
	boolean showAsPercent;
	boolean ignoreChangeEvents = false;
	boolean geometricSeekbar = false;
	int decimalsCount, maxProgress;
	static final int percentProgressAccuracy = 4;

	public SeekEdit(Context context) {
		super(context);
		init(context);
	}

	public SeekEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SeekEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * In percent mode the value is truncated to a whole percent. Example: 0.257 gives "25".
	 */
	protected static CharSequence getTextValue(double currentValue,
			int decimalsCount, boolean showAsPercent) {
		return String
				.valueOf(showAsPercent ? (int) MH.round(currentValue * 100, percentProgressAccuracy)
						: MH.toString(currentValue)); // NOT applied
																// 'decimalsCount'
	}

	protected void init(Context context) {
		if (!(context instanceof Activity))
			throw new Error("Context must be an activity: context=" + context);
		activity = (Activity) context;
		addView(LayoutInflater.from(context).inflate(R.layout.seek_edit, null));
	}

	public double getValue() {
		return currentValue;
	}

	/**
	 * Has no effect until setData() has run.
	 */
	public void setValue(double value) {
		if (sb != null) {
			currentValue = value;

			ignoreChangeEvents = true;
			// Seekbar and text updates are both done under the flag, so neither listener reacts to
			// the programmatic change.
			sb.setProgress(getProgressFromValue(currentValue));

			et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
			ignoreChangeEvents = false;
		}
	}

	/**
	 * setShowAsPercent, setMinValue and setMaxValue must be called before this, because the
	 * progress scale and decimals are fixed here from them.
	 */
	public void setData(final String label, int icon, final double defaultValue,
			int inputType, String unitText) {
		sb = (SeekBar) findViewById(R.id.menu_action_seek);
		et = (EditText) findViewById(R.id.menu_action_edit);
		unit = (TextView) findViewById(R.id.menu_action_unit);
		et.setInputType(inputType == 0 ? InputType.TYPE_CLASS_NUMBER : inputType); // default
																	// for
																	// double
																	// setting
																	// edit
		((TextView) findViewById(R.id.menu_action_text)).setText(label);
		((ImageView) findViewById(R.id.icon)).setImageResource(icon);

		// Progress resolution comes from the finest decimal of the range's ends. Example: min 0.5,
		// max 2.5 gives 1 decimal and difference 2, so maxProgress is 2*10=20. In percent mode
		// difference is 1 with 4 decimals, so maxProgress is 10000.
		{
			double difference = showAsPercent ? 1 : maxValue - minValue;
			decimalsCount = showAsPercent ? percentProgressAccuracy : Math.max(MH
					.getDecimalsCount(minValue), MH.getDecimalsCount(maxValue));
			maxProgress = (int) Math.round(difference * (int) Math.pow(10, decimalsCount)); // max
																					// progress
																					// value
																					// of
																					// the
																					// seekbar
			sb.setMax(maxProgress);

			currentValue = MH.round(defaultValue, decimalsCount);

			// initial update
			sb.setProgress(getProgressFromValue(currentValue));
			et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
		}

		unit.setText(unitText != null ? unitText : (showAsPercent ? "%" : "p"));

		sb.setOnSeekBarChangeListener(new OnProgressChangedListener() {
			@Override
			public void onChanged(final int progress) {
				if (ignoreChangeEvents)
					return;
				onValueChanged(progress);
			}
		});

		prepareEditText(activity, et, new OnEditTextChangedListener() {
			@Override
			public void onTextChanged() {
				if (ignoreChangeEvents)
					return;

				D.w("this=" + this);
				// TODO: add unit in invalid value message, and add listener for
				// 'none' button? for text case
				try {
					// In percent mode the entry is in percent, so the bounds are scaled by 100 and
					// the result divided back. Example: 150 becomes 1.5.
					if (showAsPercent) {
						// do not set percent precision!
						// TODO: add setting: actual value: interval
						currentValue = MH.round(
								AH.parseEditFloat(et,
										(float) minValue * 100,
										(float) maxValue * 100) / 100.0,
								decimalsCount);
					} else
						currentValue = MH.round(
								AH.parseEditFloat(et, (float) minValue,
										(float) maxValue), decimalsCount);
				} catch (Throwable e) {
					AH.msg(
							activity,
							"Invalid line spacing value, please enter a value between "
									+ getTextValue(minValue, decimalsCount,
											showAsPercent)
									+ " and "
									+ getTextValue(maxValue, decimalsCount,
											showAsPercent));
					// Any parse or range failure reverts the value to the original default, not to
					// the last valid value.
					currentValue = defaultValue;
				}

				// The text edit path updates only the seekbar; the seekbar's own listener then
				// forwards the value through onValueChanged().
				sb.setProgress(getProgressFromValue(currentValue));
			}
		});
	}

	public void prepareEditText(final Activity activity, final EditText et,
			final OnEditTextChangedListener onEditTextChangedListener) {
		AH.hideKeyboard(activity, et); // hide the keyboard that comes
												// from the activity start (e.g.
												// PreferenceActivity)
		final EditTextParams etp = new EditTextParams(et,
				onEditTextChangedListener);

		et.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Ignores touches within one second of the last numpad opening, so a single tap
				// does not open several popups.
				if (System.nanoTime() - lastTimeShownNumpad > MH
						.nanoSec(1)) {
					EditText et = (EditText) v;
					lastTimeShownNumpad = System.nanoTime();
					AH.requestFocusWithoutKeyboard(activity, v);
					et.selectAll(); // ! must be after requestFocus...() above
					NumpadPopupWindow npw = new NumpadPopupWindow(activity,
							null, ((BaseApplication) activity.getApplication()).settThemeResid, false);
					npw.show(etp);
				}
				// The touch is always consumed so the system keyboard never opens; input comes
				// only from the numpad popup.
				return true; // do not trigger keyboard
			}
		});

		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;

				if (v.isFocused()) {
					et.selectAll();
					AH.hideKeyboard(activity, v); // hide the keyboard
															// that comes from
															// the activity
															// start (e.g.
															// PreferenceActivity)
				} else {
					// Losing focus commits the typed text.
					onEditTextChangedListener.onTextChanged();
				}
			}
		});
	}

	public void onValueChanged(final int progress) {
		currentValue = getValueFromProgress(progress);
		et.setText(getTextValue(currentValue, decimalsCount, showAsPercent));

		// Not null-checked; a listener must be set before the seekbar can be moved.
		onChangedListener.onChanged(currentValue);
	}

	public void setOnChangedListener(OnChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

	public void setShowAsPercent(boolean showAsPercent) {
		this.showAsPercent = showAsPercent;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Requires setData() to have run first (sb is used). Re-maps the current value onto the new
	 * scale, which moves the thumb.
	 */
	public void setGeometricSeekbar(boolean geometricSeekbar) {
		this.geometricSeekbar = geometricSeekbar;
		sb.setProgress(getProgressFromValue(currentValue)); // change the value!!!
	}
	
	private double getValueFromProgress(int progress) {
		double relative = (double) progress / maxProgress;
		if (geometricSeekbar)
			return MH.round(geometricMix(minValue, maxValue, relative), decimalsCount);
		else
			return MH.round(
					MH.getPercentValue(relative, minValue, maxValue), decimalsCount);
	}

	/**
	 * Geometric mode takes logarithms, so min, max and value must be positive; other values are
	 * only logged and give NaN or infinite positions.
	 */
	private int getProgressFromValue(double value) {
		double relativePercent;
		if (geometricSeekbar) {
			if (minValue <= 0 || maxValue <= 0) // TODO: remove this test (min/max validated)
				D.e("Invalid geometric range: " + minValue + " - " + maxValue);
			relativePercent = geometricUnmix(minValue, maxValue, value);
		} else
			relativePercent = MH.getValuePercent(value, minValue, maxValue);
		return (int) Math.round(relativePercent * maxProgress);
	}

	/** @return value between minx and maxx, interpolated geometrically by p - not rounded */
	private double geometricMix(double minx, double maxx, double p) {
		double logb = Math.log(minx);
		return Math.pow(Math.E, logb + (p) * (Math.log(maxx) - logb));
	}

	/** @return percent - not rounded */
	private double geometricUnmix(double minx, double maxx, double x) {
		double logb = Math.log(minx);
		return (Math.log(x) - logb) / (Math.log(maxx) - logb);
	}

	public static interface OnChangedListener {
		public void onChanged(double value);
	}

}

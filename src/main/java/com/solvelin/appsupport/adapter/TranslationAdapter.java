/*
 * Shows translation entries as rows that pair the English string with an editable translation.
 * Each row's GenericTextWatcher is bound to one position through ViewHolder.ref. It writes every
 * edit back into that TranslationItem and recolors the text by the item's state. When the bound
 * text contains the %1$s placeholder, an InputFilter keeps the placeholder whole and the watcher
 * highlights it with a background span.
 */
package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/** Adapter for the translation rows */
public class TranslationAdapter extends ArrayAdapter<TranslationItem> {
	Context context;
	int layoutId;
	ArrayList<TranslationItem> arrayTranslationItems;

	public static int defaultUntranslatedColor = Color.parseColor("#6d6d6d"); // foreign text equals the English text
	public static int defaultTranslatedColor = Color.parseColor("#333333"); // foreign text differs from the English text
	public static int savedColor = Color.parseColor("#2E7D32"); // item marked as translated
	public static int changedColor = Color.parseColor("#9E9D24"); // item modified
	public static int spanColor = Color.parseColor("#FFFDE7"); // background of the %1$s placeholder

	final String PLACEHOLDER = "%1$s";
	static boolean initialColorInitialized;

	public TranslationAdapter(Context context, int layoutId, ArrayList<TranslationItem> arrayTranslationItems) {
		super(context, layoutId, arrayTranslationItems);
		this.context = context;
		this.layoutId = layoutId;
		this.arrayTranslationItems = arrayTranslationItems;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {

		final TranslationItem langItem = arrayTranslationItems.get(position);

		if (rowView == null) {
			rowView = createViev(parent, position);
		} else { // already created and inflated view
			ViewHolder holder = (ViewHolder) rowView.getTag();
			// A recycled row whose watcher is tied to another position is discarded and a fresh
			// row is inflated, since its watcher would write edits into the wrong item.
			if (holder.ref != position) {
				rowView = createViev(parent, position);
			}
		}

		if (rowView == null)
			return rowView;
		final ViewHolder holder = (ViewHolder) rowView.getTag();

		if (langItem == null)
			return rowView;

		holder.textView.setText(langItem.englishString);
		holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				D.w("langItem.name=" + langItem.name);
				AH.toast(context, langItem.name);
				// Returning false leaves the long click unconsumed, so the view's normal
				// long-click handling still runs.
				return false;
			}
		});
		// setText fires the row's watcher, which passes this same text to setForeignString and
		// recolors the text; updateTextColor below then runs again.
		holder.editText.setText(langItem.foreignString);

		updateTextColor(holder, langItem);

		Editable ed = holder.editText.getText();

		if(ed.toString() != null && ed.toString().contains(PLACEHOLDER))
		{

			// keeps the %1$s placeholder from being partly deleted or typed into
			InputFilter[] filter = new InputFilter[1];
			// Under the InputFilter contract, returning null accepts the edit as typed; any other
			// returned text replaces source in dest between dstart and dend. An edit is handled
			// only when its range reaches the placeholder, starts inside it, or starts right at
			// its end.
			filter[0] = new InputFilter() {

				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {

					int placeholderLength = PLACEHOLDER.length();

					if(!dest.toString().contains(PLACEHOLDER))
						return null;

					int placeholderStart = dest.toString().indexOf(PLACEHOLDER);

					if((dstart < placeholderStart && dend >= placeholderStart) || (dstart >= placeholderStart && dstart <= placeholderStart+placeholderLength)) {

						// An empty source is a deletion, and each branch returns the part of the
						// placeholder that lay in the deleted range, so those characters are put
						// back. Take dest "ab%1$scd" with the placeholder at 2..6. Deleting 1..7
						// returns "%1$s", which gives "a%1$sd". Deleting 3..5 returns the same two
						// characters, so nothing changes.
						if(source.toString().equals("")){

							int sst = 0;

							if(dstart <= placeholderStart && dend >= placeholderStart + placeholderLength) {
								sst = placeholderLength;
								return dest.subSequence(placeholderStart, placeholderStart + sst);
							} else if(dstart <= placeholderStart && dend >= placeholderStart){
								sst = dend - placeholderStart;
								return dest.subSequence(placeholderStart, placeholderStart + sst);
							} else if(dstart >= placeholderStart && dend <= placeholderStart + placeholderLength) {
								sst = dend - dstart;
								return dest.subSequence(dstart, dstart + sst);
							} else if(dstart >= placeholderStart && dstart <= placeholderStart + placeholderLength && dend >= placeholderStart + placeholderLength) {
								sst = placeholderStart+placeholderLength - dstart;
								return dest.subSequence(dstart, dstart + sst);
							}
						} else {

							// A plain insertion strictly inside the placeholder is rejected by
							// returning an empty replacement.
							if(dstart == dend && dstart > placeholderStart && dstart < placeholderStart + placeholderLength) {
								return "";
							}


							// Only the last character of source is kept, and dstart2 is where that
							// character would start in dest. For example, in "ab%1$scd", selecting
							// 1..7 and typing "x" gives dstart2 = 1 and returns "%1$sx", so the
							// text becomes "a%1$sxd".
							String laterAdd = "" + source.toString().charAt(source.toString().length()-1);

							int dstart2 = dstart + source.toString().length()-1;

							if(dstart2 <= placeholderStart && dend > placeholderStart + placeholderLength){
								return dest.subSequence(placeholderStart, placeholderStart +placeholderLength) + laterAdd;
							} else if(dstart2 < placeholderStart && dend > placeholderStart){
								return laterAdd + dest.subSequence(placeholderStart, dend);
							} else if(dstart2 > placeholderStart && dstart2 <= dend && dend < placeholderStart + placeholderLength){
								return dest.subSequence(dstart2, dend);
							} else if(dstart2 > placeholderStart && dstart2 < placeholderStart + placeholderLength && dend > placeholderStart + placeholderLength){
								return dest.subSequence(dstart2, placeholderStart+placeholderLength) + laterAdd;
							}

						}
					}

					return null;
				}
			};
			holder.editText.getText().setFilters(filter);

		}


		return rowView;
	}

	public View createViev(ViewGroup parent, int position) {
		View rowView;
		rowView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.textView = (TextView) rowView.findViewById(R.id.from_language);
		holder.editText = (EditText) rowView.findViewById(R.id.to_language);
		holder.ref = position;
		// The watcher is added only here, once per inflated row, so reused rows do not stack
		// watchers.
		holder.editText.addTextChangedListener(new GenericTextWatcher(holder));

		rowView.setTag(holder);
		return rowView;
	}

	/** Set translation color */
	void updateTextColor(ViewHolder holder, final TranslationItem langItem) {
		// The checks run in order. A modified item always shows changedColor, even if it is also
		// marked translated. Only unmodified, untranslated items are compared with the English
		// text.
		if (langItem.modified) {
			holder.editText.setTextColor(changedColor);
		} else if (langItem.translated)
			holder.editText.setTextColor(savedColor);
		else if (langItem.foreignString.equals(langItem.englishString))
			holder.editText.setTextColor(defaultUntranslatedColor);
		else
			holder.editText.setTextColor(defaultTranslatedColor);
	}

	static class ViewHolder {
		TextView textView;
		EditText editText;
		int ref;
	}

	private class GenericTextWatcher implements TextWatcher {
		ViewHolder holder;

		private GenericTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			if (!initialColorInitialized) {
				initialColorInitialized = true;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			String text = s.toString();

			if(text != null && text.contains(PLACEHOLDER)) {
				int start = s.toString().indexOf(PLACEHOLDER);
				// Only the first placeholder occurrence is highlighted; SPAN_EXCLUSIVE_EXCLUSIVE
				// keeps text typed at its edges outside the span.
				s.setSpan(new BackgroundColorSpan(spanColor), start, start+PLACEHOLDER.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// The watcher uses the position fixed when the row was created, which is why getView
			// reuses rows only at that same position.
			TranslationItem langItem = arrayTranslationItems.get(holder.ref);
			langItem.setForeignString(text);

			updateTextColor(holder, langItem);
		}
	}

}

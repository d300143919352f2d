/*
 * Builds and runs the language picker spinner. initLanguageSpinner takes the sorted list from
 * Languages with an edit-translation row and an add-language row added, wraps it in this adapter
 * and installs a selection listener. The closed spinner shows only a language icon whose tag holds
 * the selected LanguageItem. The listener reads that tag to open the translation screen, start
 * adding a language, or switch language and restart. Dropdown rows are colored by kind.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Collection;

/** Adapter for the languages dropdown */
public class LanguagesAdapter extends ArrayAdapter<LanguageItem> {

	protected Context context;
	protected ArrayList<LanguageItem> items; // container for values
	private int textViewResourceId;

	// Set on the first getDropDownView call, which saves the row's initial
	// colors so they can be reused for the other rows
	boolean initialColorsInitialized;
	int initialBackgroundColor;
	int initialTitleTextColor, initialSubtitleTextColor;

	private LanguagesAdapter(Context context, ArrayList<LanguageItem> items) {
		this(context, com.solvelin.appsupport.R.layout.language_spinner_item, items);
	}

	private LanguagesAdapter(Context context, int textViewResourceId,
						 ArrayList<LanguageItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.items = objects;
	}

	/** Create languages dropdown displaying the app's available languages */
	public static void initLanguageSpinner(final BaseActivity activity, final Spinner languageSpinner) {
		// The chosen item's code is compared with this, so picking the language already in use
		// does nothing.
		final String currentLangCode = activity.currentLanguage;
		D.w("currentLangCode=" + currentLangCode);

		// These rows reach Languages as afterEditItems and are sorted with the real languages. The
		// edit row's priority is one above SORT_PRIORITY_CURRENT_LANG, which ranks it right after
		// items scoring that value. The add row's 100 is above every priority constant in
		// Languages.
		Collection<LanguageItem> afterEditItems = new ArrayList<>();
		afterEditItems.add(new EditTranslationItem());
		afterEditItems.add(new AddTranslationItem());

		Languages languages = new Languages(activity.app, afterEditItems);
		languageSpinner.setAdapter(new LanguagesAdapter(activity, languages.languageItems));
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The tag is the LanguageItem that getView stored on the collapsed view; a null
				// view or tag is logged and ignored.
				LanguageItem newLang = view != null ? (LanguageItem) view.getTag() : null;

				if (newLang == null) {
					D.w("ERROR newLang=" + newLang);
					return;
				}

				// The action rows are checked before the code comparison because they are
				// LanguageItem subclasses with their own codes, edit_translation and
				// add_translation.
				if (newLang instanceof EditTranslationItem) {
					LG.showTranslationActivityWithTerms(activity);

					// reset language so the currently language is not selected
					languageSpinner.setSelection(0);
				} else if (newLang instanceof AddTranslationItem) {
					LG.addLanguage(activity);

					// reset language so the currently language is not selected
					languageSpinner.setSelection(0);
				} else if (!newLang.code.equals(currentLangCode)) {
					LG.setLanguageAndSafelyRestartApp(activity, newLang.code);

					// reset the selection to the first item
					languageSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public LanguageItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// draw spinner that will appear minimized when not opened
	@NonNull
    @Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View senderView = convertView;

		if (senderView == null) {
			ImageView img = new ImageView(context);
			senderView = img;
			img.setImageResource(R.drawable.language);
			img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// The tag is set on every call, including for reused views, because the selection listener
		// reads the item from it.
		senderView.setTag(items.get(position));

		return senderView;
	}

	@Override
	public View getDropDownView(int position, View convertView,
								@NonNull ViewGroup parent) {
		LanguageItem item = items.get(position);

		View senderView = convertView;

		if (senderView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			senderView = vi.inflate(textViewResourceId, parent, false);
		}

		TextView title = (TextView) senderView.findViewById(R.id.title);
		TextView subTitle = (TextView) senderView.findViewById(R.id.subtitle);

		if (!initialColorsInitialized) {
			// save the initial colors so they can be reused for the other items
			initialColorsInitialized = true;

			// The background color is read only when a background is present, and it must then be
			// a ColorDrawable; without one the saved color is transparent.
			Drawable background = senderView.getBackground();
			initialBackgroundColor = background != null
					? ((ColorDrawable) background).getColor()
					: Color.TRANSPARENT;

			initialTitleTextColor = title.getCurrentTextColor();
			initialSubtitleTextColor = subTitle.getCurrentTextColor();
		}

		boolean isEditItem = item instanceof EditTranslationItem;
		boolean isAddItem = item instanceof AddTranslationItem;
		// User languages are those not shipped as app languages. They get grey text, while action
		// rows override both text colors with colorTextDark.
		boolean isUserLanguage = !item.isAppLanguage && !isEditItem && !isAddItem;

		// Background and text colors are set for every kind of row, not just the special ones,
		// because a convertView may still carry another item's colors.
		int backgroundColor = isEditItem || isAddItem
				? AH.getColorFromThemeAttr(context, R.attr.colorPrimary)
				: initialBackgroundColor;
		senderView.setBackgroundColor(backgroundColor);

		String titleValue = item.title;
		if (isEditItem)
			titleValue = "Edit translation";
		else if (isAddItem)
			titleValue = "Add language";
		title.setText(titleValue);

		int titleColor = isUserLanguage ? Color.parseColor("#999999") : initialTitleTextColor;
		title.setTextColor(isEditItem || isAddItem ? AH.getColorFromThemeAttr(context, R.attr.colorTextDark) : titleColor);

		// Action rows get no subtitle, which hides the subtitle view. Other rows show
		// item.subtitle, and a null subtitle hides the view too.
		String subTitleValue = item.subtitle;
		if (isEditItem)
			subTitleValue = null;
		else if (isAddItem)
			subTitleValue = null;
		else if (isUserLanguage)
			subTitleValue = item.subtitle;
		subTitle.setVisibility(subTitleValue != null ? View.VISIBLE : View.GONE);
		subTitle.setText(subTitleValue != null ? subTitleValue : "");

		int subtitleColor = isUserLanguage ? Color.parseColor("#999999") : initialSubtitleTextColor;
		subTitle.setTextColor(isEditItem || isAddItem ? AH.getColorFromThemeAttr(context, R.attr.colorTextDark) : subtitleColor);

        return senderView;
    }

	private static class EditTranslationItem extends LanguageItem {

		EditTranslationItem() {
			// SORT_PRIORITY_CURRENT_LANG + 1, i.e. -300 + 1 = -299, sorts before English (-200)
			// and device (-100) languages.
			super("edit_translation", null, null, false, Languages.SORT_PRIORITY_CURRENT_LANG + 1);
		}
	}

	private static class AddTranslationItem extends LanguageItem {

		AddTranslationItem() {
			// 100 is greater than every priority constant in Languages, so this row sorts after
			// items carrying those priorities.
			super("add_translation", null, null, false, 100);
		}
	}
}

/*
 * Tracks one translatable string: the English text, the edited translation, the last saved
 * translation and the string the app currently uses. modified is true while the edit differs from
 * the saved text. Validation clears edits that just repeat the app string or that drop a "%1$s"
 * placeholder.
 */
package com.solvelin.appsupport.adapter.item;

public class TranslationItem {
	public String name;
	public String englishString, foreignString, savedForeignString;
	public boolean translated;
	public boolean modified; // does foreignString has unsaved changes
	public String appForeignString;
	public int resourceId;

	public TranslationItem(String name) {
		this.name = name;
	}

	public void setForeignString(String newTranslation) {
		this.foreignString = newTranslation;
		// newTranslation must not be null. If saved is "Hallo" and "Hallo" is set again, modified
		// becomes false.
		modified = !newTranslation.equals(savedForeignString);
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}

	public void setSavedString(String str) {
		savedForeignString = str;
		foreignString = str;
		modified = false;
	}

	public boolean isDeleted() {
		// Both foreignString and appForeignString must be non-null here.
		return foreignString.length() == 0 || appForeignString.equals(foreignString);
	}

	public void validateForeignString() {
		if (foreignString.equals(appForeignString)) {
			// An edit that equals the app string is cleared only for items marked translated.
			if (translated) {
				setForeignString("");
			}
		}
		else {
			validateForeignStringNotTranslatableSequences();
		}
	}

	// clears the translation if it lacks a "%1$s" placeholder present in the app string
	private void validateForeignStringNotTranslatableSequences() {
		String origString = appForeignString;
		String newString = foreignString;
		// Each pass removes one placeholder from both strings. For example, with app "%1$s of
		// %1$s" and translation "%1$s von", the second pass finds no placeholder left in " von"
		// and clears the translation.
		while (origString.contains("%1$s")) {
			if (!newString.contains("%1$s")) {
				setForeignString("");
				break;
			}

			origString = origString.substring(origString.indexOf("%1$s") + "%1$s".length());
			newString = newString.substring(newString.indexOf("%1$s") + "%1$s".length());
		}
	}

	public boolean contains(String searchedStr) {
		// searchedStr is not lowercased here, so the caller must pass it in lowercase for the
		// match to ignore case.
		return (foreignString != null && foreignString.toLowerCase().contains(searchedStr)) ||
				(englishString != null &&  englishString.toLowerCase().contains(searchedStr));
	}
}

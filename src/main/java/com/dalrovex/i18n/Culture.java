package com.dalrovex.i18n;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An internal class to contain culture specific strings and plural forms.
 */
final class Culture extends Translations {
	String cultureCode;
	Language language;

	public Culture(Language lang, JSONObject values) throws JSONException {
		super(values);
		language = lang;
		cultureCode = values.getString("cultureCode");
	}
	
	/**
	 * Lookup the key in the Culture object first and fall back to Language object if the lookup fails.
	 */
	@Override
	public final Object lookup(String key) {
		// A key missing from the culture is looked up in its parent language.
		Object o = super.lookup(key);
		return o != null ? o : language.lookup(key);
	}

	/**
	 * Get the correct plural form. Falls back to the language's form when the culture defines none.
	 * @return Plural form for culture.
	 */
	@Override
	public final int getPluralForm() {
		// -1 means the culture JSON had no pluralForm.
		return super.getPluralForm() == -1 ? language.getPluralForm() : super.getPluralForm();
	}
}

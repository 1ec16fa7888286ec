package com.dalrovex.i18n;

import org.json.JSONObject;

/**
 * An internal class to contain string keys with the corresponding values and a plural form.
 */
abstract class Translations {
	private int pluralForm;
	private JSONObject values;
	
	public Translations(JSONObject values) {
		
		// -1 marks "not defined". Culture falls back to its language on it, and translate treats
		// it as rule 1.
		pluralForm = values.optInt("pluralForm", -1);
		
		JSONObject jvalues = values.optJSONObject("values");
		if (jvalues == null) {
			// Without a "values" object every lookup returns null, so the key falls through to
			// other translations.
			jvalues = new JSONObject();
		}
		
		this.values = jvalues;
	}
	
	/**
	 * Get the correct plural form.
	 * @return Plural form.
	 */
	public int getPluralForm() {
		return pluralForm;
	}

	/**
	 * Lookup the translation object.
	 * @param key String to lookup.
	 * @return Translations object.
	 */
	public Object lookup(String key) {
		return values.opt(key);
	}
}

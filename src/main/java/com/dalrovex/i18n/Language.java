package com.dalrovex.i18n;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An internal class to contain language specific strings, plural forms and culture codes.
 */
final class Language extends Translations {
	private List<Culture> cultures;
	String languageCode;
	boolean isDefault;

	public Language(JSONObject values) throws JSONException {
		super(values);
		languageCode = values.getString("languageCode");
		isDefault = values.getBoolean("isDefault");
		cultures = new ArrayList<Culture>();
		JSONArray jcultures = values.optJSONArray("cultures");
		if (jcultures != null) {
			for (int i = 0; i < jcultures.length(); i++) {
				Culture c = new Culture(this, jcultures.getJSONObject(i));
				cultures.add(c);
			}
		}
	}

	/**
	 * Find and match the provided language to the correct a language and culture.
	 * @param lang Language as a string in {language}-{culture} format. Example: en-US.
	 * @return A culture object, the language object or null if nothing matches.
	 */
	public final Translations matchLanguage(String lang) {	
		// "en_US" becomes "en-us". The prefix check is case-sensitive against languageCode, so
		// "en-us" only matches a languageCode written in lower case.
		lang = lang.toLowerCase().replace("_", "-");
		
		boolean found = lang.equalsIgnoreCase(languageCode) || lang.startsWith(languageCode + "-");

		if (found == false) {
			return null;
		}

		for (Culture c : cultures) {
			// Matches "en-us" to language "en" with culture "US", ignoring case. With no culture
			// match, the language itself is returned, and null means another language.
			if (lang.toLowerCase().replace("_", "-").equalsIgnoreCase(c.language.languageCode + "-" + c.cultureCode)) {
				return c;
			}
		}

		return this;
	}
}

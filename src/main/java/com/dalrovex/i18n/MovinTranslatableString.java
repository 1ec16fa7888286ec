package com.dalrovex.i18n;

import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to present a potentially translatable string.
 */
public class MovinTranslatableString {
	public static final Logger logger = LoggerFactory.getLogger(MovinTranslatableString.class);

	private String key;
	private List<Object> parameters;

	/**
	 * Representation of a translatable string.
	 * @param key Untranslated string.
	 * @param parameters Parameters to add to the string.
	 */
	public MovinTranslatableString(String key, List<Object> parameters) {
		this.key = key;
		this.parameters = parameters;
	}

	/**
	 * Create a new translatable string with key and parameters.
	 * @param key Untranslated string.
	 * @param parameters Parameters to add to the string.
	 * @return Translatable string.
	 */
	public static MovinTranslatableString getString(String key, List<Object> parameters) {
		return new MovinTranslatableString(key, parameters);
	}

	/**
	 * Get the key for object.
	 * @return Untranslated string.
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * Get the parameters for object.
	 * @return Parameters to add to the string.
	 */
	public List<Object> getParameters() {
		return this.parameters;
	}

	/**
	 * Translates the string and it parameters to the current language.
	 * @return Translated string.
	 */
	public String getTranslated() {
		// Without an engine, or if fetching it throws, the raw key is returned without parameter
		// substitution.
		MovinI18N i18n = null;
		try {
			i18n = MovinSDK.getInternationalization();
		}
		catch (Exception e) {
			logger.warn("Could not get internationalization: {}", e.getLocalizedMessage());
		}
		
		if (i18n == null) {
			return this.key;
		}

		return resolve(i18n);
	}

	/**
	 * Nested translatable strings are translated first, so they arrive as plain text. They can
	 * never act as the plural count. Numbers pass through unchanged and stay usable as the count.
	 */
	private String resolve(MovinI18N i18n) {
		String currentKey = this.key;
		List<Object> newList = new ArrayList<Object>();

		if (this.parameters != null) {
			for (Object o : this.parameters) {
				if (o instanceof MovinTranslatableString) {
					MovinTranslatableString s = (MovinTranslatableString) o;
					newList.add(s.resolve(i18n));
				}
				else if (o != null) {
					newList.add(o);
				}
				// Replace null with the empty string.
				else {
					newList.add("");
				}
			}
		}

		return i18n.translate(currentKey, newList);
	}
}

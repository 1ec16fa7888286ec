package com.dalrovex.i18n;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A translation engine which downloads and caches translations and converts string keys to localized and pluralized strings.
 */
public class MovinI18N implements APIRequestDelegate {
	/**
	 * Holds the translation engine and serves lookups. Translations become active only once a
	 * download has been parsed and selectTranslations has run.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MovinI18N.class);
	
	private APIRequest requester;
	// Handle synchronization
	private final Object lock = new Object();

	private List<Language> languages = new ArrayList<Language>();

	private List<Translations> activeTranslations = new ArrayList<Translations>();
	private String activeLanguage;

	/**
	 * Keyed by URL. An entry is removed only when its request fails, so each URL is loaded at most
	 * once per instance and later callers share its result.
	 */
	private HashMap<String, PendingRequest> pendingRequests;
	/**
	 * Languages marked isDefault. They are only searched when no active translation has the key.
	 */
	private List<Language> defaultLanguages;
	
	
	/**
	 * Create a new internationalization engine.
	 */
	public MovinI18N() {
		requester = new APIRequest(MovinSDK.MOVIN_CACHEABLE_DATA_TRANSLATIONS, this);
		pendingRequests = new HashMap<String, PendingRequest>();
		defaultLanguages = new ArrayList<Language>();
		
		// Get the currently selected language.
		activeLanguage = Locale.getDefault().toString();
		if (activeLanguage == null) {
			activeLanguage = "en-US"; // hardcoded default language is english
		}
	}

	/**
	 * Get the current language.
	 * @return Current language.
	 */
	public String getActiveLanguage() {
		return activeLanguage;
	}

	/**
	 * Set the current language and create a new active translation array.
	 * @param activeLanguage Current language.
	 */
	public void setActiveLanguage(String activeLanguage) {
		// Rebuilds the active list from languages already downloaded. Languages that arrive later
		// are matched in receivedResponse.
		this.activeLanguage = activeLanguage;
		this.selectTranslations(activeLanguage);
	}


	/**
	 * Translate a string and optional parameters to the current language.
	 * @param key Untranslated string.
	 * @param arguments Parameters to add to the string.
	 * @return Translated string.
	 */
	public String translate(String key, List<Object> arguments) {
		String rv = key;
		if (key == null) {
			return null;
		}
		
		// Active translations are searched first, in download order, and then the default
		// languages. The first one holding the key wins.
		Translations cursor = null;
		
		for (Translations t : activeTranslations) {
			if (t.lookup(key) != null) {
				cursor = t;
				break;
			}
		}
		
		if (cursor == null) {
			for (Language l : defaultLanguages) {
				if (l.lookup(key) != null) {
					cursor = l;
					break;
				}
			}
		}
		
		// When no translation has the key, the key itself is used as the pattern and is still
		// formatted. A JSONArray value therefore always comes with a non-null cursor.
		Object value = cursor == null ? rv : cursor.lookup(key);

		if (value instanceof JSONArray) {
			JSONArray formValues = (JSONArray) value;
			
			if (arguments == null) {
				arguments = new ArrayList<Object>();
			}
			
			// The count defaults to 1.
			long n = 1;
			// Search for the first number parameter and use it as the count for the plural form.
			for (Object f : arguments) {
				if (f instanceof Integer) {
					n = ((Integer) f).intValue();
					break;
				}
				else if (f instanceof Long) {
					n = ((Long) f).longValue();
					break;
				}
				else if (f instanceof Float) {
					n = ((Float) f).longValue();
					break;
				}
				else if (f instanceof Double) {
					n = ((Double) f).longValue();
					break;
				}
			}
			// A rule of -1 (none defined) falls to the default branch, which is rule 1.
			int i = getPluralForm(cursor.getPluralForm(), n);
			
			// If the rule picks an index the array lacks, the first form is used. With two forms
			// and index 3, form 0 is returned.
			rv = formValues.length() <= i ? 
					formValues.opt(0).toString() : 
						formValues.opt(i).toString();
		}
		else if (value instanceof String) {
			rv = (String) value;
		}
		
		return formatParameters(rv, arguments);
	}

	/**
	 * Download the routing translations.
	 * @param callback Success listener.
	 */
	public void downloadRoutingTranslations(SuccessListener callback) {
		String url = UrlFactory.getTranslationsRouting();
		this.downloadTranslations(url, callback);
	}

	/**
	 * Download the translations for a map.
	 * @param map Movin map object.
	 * @param callback Success listener.
	 */
	public void downloadMapTranslations(MovinMap map, SuccessListener callback) {
		if (map == null) {
			callback.onResult(false, new NullPointerException("No map given"));
		}
		
		String url = UrlFactory.getTranslationsForMap(map);
		this.downloadTranslations(url, callback);
	}


	private void downloadTranslations(String url, SuccessListener callback) {
		// This lookup happens outside the lock. Callers for a URL already requested never start a
		// second request.
		PendingRequest pending = this.pendingRequests.get(url);

		if (pending != null) {
			synchronized (lock) {
				if (callback != null) {
					// The request already succeeded, so the callback fires at once instead of
					// being queued.
					if (pending.loaded) {
						callback.onResult(true, null);
					}
					else {
						pending.listeners.add(callback);
					}
				}
			}

			return;
		}

		pending = new PendingRequest();
		pending.url = url;
		if (callback != null) {
			pending.listeners.add(callback);
		}

		this.pendingRequests.put(url, pending);
		requester.request(url, FileNameFactory.getInstance().getTranslationsPath(url), pending);
	}


	private void selectTranslations(String activeCulture) {
		// Reset active translation array.
		activeTranslations = new ArrayList<Translations>();

		// Iterate over all previously loaded translations
		for (Language l : languages) {
			// Determine if the language matches the current translations
			Translations match = l.matchLanguage(activeCulture);

			// Push the correct translation object into the array.
			if (match != null) {
				activeTranslations.add(match);
			}
		}	
	}

	/**
	 * Example: "%1 of %2 (%%)" with [3, 5] gives "3 of 5 (%%)". A missing index keeps the text, so
	 * "%3" stays "%3", as does every placeholder when there is no argument list. A null argument
	 * is dropped, and a percent sign without a number stays.
	 */
	private static String formatParameters(String pattern, List<Object> lst) {
		// Replace parameters with syntax %n, where n is a 1-based index.
		pattern += " ";
		
		char[] chars = pattern.toCharArray();
		boolean foundPercent = false;
		String filteredPattern = "";
		String numeric = "";
		
		for (char c : chars) {
			if (c == '%') {
				if (foundPercent) {
					// Found %%, keep it as a literal.
					filteredPattern += "%%";
					foundPercent = false;
				}
				else {
					numeric = "";
					foundPercent = true;	
				}
			}
			else if (foundPercent && Character.isDigit(c)) {
				numeric += c;
			}
			else if (foundPercent && !Character.isDigit(c)) {
				// A percent sign without a number is kept as it is.
				int i = numeric.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(numeric) - 1;

				// Found a numerical parameter.
				if (lst != null && i < lst.size()) {
					Object number = lst.get(i);
					if (number != null)  
					// Found the parameter, insert it. 
						filteredPattern += number;
				}
				else {
					// Did not find the parameter, add percent and numbers as literals.
					filteredPattern += "%" + numeric;
				}
				foundPercent = false;
				filteredPattern += c;
			}
			else {
				filteredPattern += c;
			}
		}
	
		// Remove the space that was appended first
		filteredPattern = filteredPattern.substring(0, filteredPattern.length() - 1);

		return filteredPattern;
	}

	// Selects the plural form index for count n according to the numbered plural rule.
	private int getPluralForm(int sentenceKey, long n)
	{
		int i = 0;

		switch (sentenceKey) {
		case 0:
			i = 0;
			break;

		default:
		case 1:
			if (n != 1) {
				i = 1;
			}
			break;

		case 2:
			if (n == 0 || n == 1) {
				i = 0;
			}
			else {
				i = 1;
			}
			break;

		case 4:
			if (n == 1 || n == 11) {
				i = 0;
			}
			else if (n == 2 || n == 12) {
				i = 1;
			}
			else if ((n >= 3 && n <= 10) || (n >= 13 && n <= 19)) {
				i = 2;
			}
			else {
				i = 3;
			}
			break;

		case 5:
			if (n == 1) {
				i = 0;
			}
			else if (n == 0 || (n % 100 >= 1 && n % 100 <= 19)) {
				i = 1;
			}
			else {
				i = 2;
			}
			break;

		case 6:
			if (n != 11 && n % 10 == 1) {
				i = 0;
			}
			else if (n % 10 == 0 || (n % 100 >= 11 && n % 100 <= 19)) {
				i = 1;
			}
			else {
				i = 2;
			}
			break;

		case 7:
			if (n != 11 && n % 10 == 1) {
				i = 0;
			}
			else if (n >= 12 && n <= 14) {
				i = 2;
			}
			else if (n % 10 >= 2 && n % 10 <= 4) {
				i = 1;
			}
			else {
				i = 2;
			}
			break;

		case 8:
			if (n == 1) {
				i = 0;
			}		
			else if (n >= 2 && n <= 4) {
				i = 1;
			}
			else {
				i = 2;
			}
			break;

		case 9:
			if (n == 1) {
				i = 0;
			}		
			else if (n >= 12 && n <= 14) {
				i = 2;
			}
			else if (n % 10 >= 2 && n % 10 <= 4) {
				i = 1;
			}
			else {
				i = 2;
			}
			break;

		case 10:
			if (n % 100 == 1) {
				i = 0;
			}		
			else if (n % 100 == 2) {
				i = 1;
			}
			else if (n % 100 >= 3 && n % 100 <= 4) {
				i = 2;
			}
			else {
				i = 3;
			}
			break;

		case 11:
			if (n == 1) {
				i = 0;
			}
			else if (n == 2) {
				i = 1;
			}
			else if (n >= 3 && n <= 6) {
				i = 2;
			}
			else if (n >= 7 && n <= 10) {
				i = 3;
			}
			else {
				i = 4;
			}
			break;

		case 12:
			if (n == 1) {
				i = 0;
			}
			else if (n == 2) {
				i = 1;
			}
			else if (n == 0) {
				i = 5;
			}
			else if (n % 100 >= 3 && n % 100 <= 10) {
				i = 2;
			}
			else if (n % 100 >= 0 && n % 100 <= 2) {
				i = 4;
			}
			else {
				i = 3;
			}
			break;

		case 13:
			if (n == 1) {
				i = 0;
			}
			else if (n == 0 || (n % 100 >= 1 && n % 100 <= 10)) {
				i = 1;
			}		
			else if (n % 100 >= 11 && n % 100 <= 19) {
				i = 2;
			}
			else {
				i = 3;
			}
			break;

		case 14:
			if (n % 10 == 1) {
				i = 0;
			}
			else if (n % 10 == 2) {
				i = 1;
			}	
			else {
				i = 2;
			}
			break;

		case 15:
			if (n != 11 && n % 10 == 1) {
				i = 0;
			}
			else {
				i = 1;
			}
			break;

		case 16:
			if (n == 1) {
				i = 0;
			}
			else if (n != 11 && n != 71 && n != 91 && n % 10 == 1) {
				i = 1;
			}
			else if (n != 12 && n != 72 && n != 92 && n % 10 == 2) {
				i = 2;
			}
			else if ((n != 13 && n != 73 && n != 93 && n % 10 == 3) ||
					(n != 14 && n != 74 && n != 94 && n % 10 == 4) ||
					(n != 19 && n != 79 && n != 99 && n % 10 == 9)) {		
				i = 3;
			}
			else if (n % 10000000 == 1000000) {
				i = 4;
			}
			else {
				i = 5;
			}
			break;

		case 17:
			if (n == 1) {
				i = 0;
			}
			else if (n == 2) {
				i = 1;
			}
			else if (n == 8 || n == 11) {
				i = 3;
			}
			else {
				i = 2;
			}
			break;
		}

		return i;
	}
	

	/**
	 * Holds the shared state of one URL download. loaded is set only after a successful parse.
	 * Listeners are called after the lock is released: a listener may take a lock of its own (the
	 * map's label renderer does) whose holder waits for this one.
	 */
	private final class PendingRequest {
		public String url;
		public List<SuccessListener> listeners = new ArrayList<SuccessListener>();
		public boolean loaded = false;
	}
	
	@Override
	public boolean receivedResponse(Object jsonValue, boolean fromCache,
			APIRequest req, Object context) {
		PendingRequest pending = (PendingRequest) context;
		Exception error = null;
		List<SuccessListener> listeners;
		
		synchronized (lock) {
			try {
				// Parse the JSON resource.
				JSONArray json = (JSONArray) jsonValue;
	
				JSONObject jlangs;
				// Languages parsed before a failing entry stay in languages and defaultLanguages.
				for (int i = 0; i < json.length(); i++) {
	
					jlangs = json.getJSONObject(i);
					Language newLang = new Language(jlangs);
					
					// Store the blank (default) language to the array in case translations are missing.
					if (newLang.isDefault) {
						defaultLanguages.add(newLang);
					}
					languages.add(newLang);
				}
			}
			catch (Exception ex) {
				error = ex;
				logger.warn("Error: {}", ex.getLocalizedMessage());
				logger.debug("Stacktrace: {}", Log.getStackTraceString(ex));
				// Returning false reports the response as unusable. The entry goes, so a later
				// caller for this URL requests it again.
				pendingRequests.remove(pending.url);
			}
			
			if (error == null) {
				// Select default translation
				selectTranslations(getActiveLanguage());
				pending.loaded = true;
			}
			listeners = new ArrayList<SuccessListener>(pending.listeners);
		}
		
		for (SuccessListener listener : listeners) {
			listener.onResult(error == null, error);
		}
		return error == null;
	}

	@Override
	public void receivedException(APIRequestException e, APIRequest req, Object context) {
		PendingRequest pending = (PendingRequest) context;

		List<SuccessListener> listeners;
		synchronized (lock) {
			// The entry goes, so a later caller for this URL requests it again.
			pendingRequests.remove(pending.url);
			listeners = new ArrayList<SuccessListener>(pending.listeners);
		}
		for (SuccessListener listener : listeners) {
			listener.onResult(false, e);
		}
	}
}

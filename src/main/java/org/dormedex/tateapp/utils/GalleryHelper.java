/*
 * Keeps track of the gallery the user is in and helps screens choose tours and open the side map.
 * The current gallery is held both in a field on the application object and as JSON in the default
 * shared preferences. setCurrentGallery writes both. getCurrentGallery reads the field first and
 * falls back to the stored copy when the field is null.
 */
package org.dormedex.tateapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.activities.MapsSideViewActivity;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.GalleryOverview;
import org.dormedex.tateapp.models.tour.Tour;

public class GalleryHelper {

	public static void setCurrentGallery(Gallery gallery, Context context) {
		TateApplication app = (TateApplication)context.getApplicationContext();
		app.setCurrentGallery(gallery);
		storeGalleryInPreferences(gallery, context);
	}

	/**
	 * The value read back from preferences is not put into the application object, so every call
	 * parses the JSON again until setCurrentGallery runs.
	 */
	public static Gallery getCurrentGallery(Context context) {
		TateApplication app = (TateApplication)context.getApplicationContext();
		Gallery gallery = app.getCurrentGallery();
		if (gallery == null) {
			gallery = getGalleryFromPreferences(context);
		}
		return gallery;
	}

	public static List<Tour> getTours(GalleryOverview galleryOverview) {
		// Passing the constant through Locale puts it in the same form as the device language code
		// read next.
		String fallbackLanguageCode = new Locale(Constants.DEFAULT_USER_LANGUAGE_CODE).getLanguage();
		String currentLanguage = Locale.getDefault().getLanguage();

		Map<String, ArrayList<Tour>> tours = galleryOverview.getTours();

		// An empty list counts as missing. For example, with device language "fr" and no French
		// tours, the list under the fallback code is returned, and that is null if the map has no
		// such key.
		ArrayList<Tour> currentLanguageTours = tours.get(currentLanguage);
		if (currentLanguageTours != null && currentLanguageTours.size() != 0) {
			return currentLanguageTours;
		}

		return tours.get(fallbackLanguageCode);
	}

	public static Intent getSideviewIntent(Context context, ArrayList<String> spaceCodes) {
		Intent intent = new Intent(context, MapsSideViewActivity.class);
		intent.putStringArrayListExtra(Constants.KEY_MAPS_SPACES_CODE, spaceCodes);
		return intent;
	}

	private static void storeGalleryInPreferences(Gallery gallery, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		Gson gson = new Gson();
		String json = gson.toJson(gallery);
		editor.putString("gallery", json);
		editor.commit();
	}

	private static Gallery getGalleryFromPreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		String json = pref.getString("gallery", "");
		return gson.fromJson(json, Gallery.class);
	}

}

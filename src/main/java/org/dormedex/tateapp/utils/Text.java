package org.dormedex.tateapp.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Text {

    /**
     * Every character in the class is excluded except whitespace, so only runs of whitespace
     * match; "Tate  Modern" becomes "tate_modern".
     */
    public static String makeSlug(String input) {
    	String lowered = input.toLowerCase();
        Pattern p = Pattern.compile("[^:.,\\w\\S+]+");
        Matcher m = p.matcher(lowered);
        return m.replaceAll("_");
    }

    /**
     * For example, 125 gives "02:05"; minutes are not wrapped at 60.
     */
    public static String formatDuration(int durationInSeconds) {
		long minutes = TimeUnit.SECONDS.toMinutes(durationInSeconds);
		long seconds = TimeUnit.SECONDS.toSeconds(durationInSeconds) - TimeUnit.MINUTES.toSeconds(minutes);
		return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
	}
}

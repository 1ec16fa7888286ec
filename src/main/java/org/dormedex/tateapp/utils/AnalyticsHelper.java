/*
 * Static helpers that send hits through a Google Analytics Tracker: either a screen view after the
 * screen name is set, or an event with a category, an action and an optional label.
 */
package org.dormedex.tateapp.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Records screen views and user actions on the app's tracker.
 */
public class AnalyticsHelper {

    public static void recordScreenName(Tracker tracker, String name) {
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void recordAction(Tracker tracker, String category, String action) {
        recordAction(tracker, category, action, null);
    }

    public static void recordAction(Tracker tracker, String category, String action, String label) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        // A null label is left off the event; the three-argument overload always sends null here.
        if (label != null) {
            event.setLabel(label);
        }
        tracker.send(event.build());
    }
}

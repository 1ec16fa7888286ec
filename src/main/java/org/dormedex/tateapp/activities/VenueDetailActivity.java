/*
 * Supplies BaseDetailActivity with a venue detail fragment and the venue intent key, adding no
 * extras.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.fragments.VenueDetailFragment;

public class VenueDetailActivity extends BaseDetailActivity {

    @Override
    public Fragment createFragment() {
        return new VenueDetailFragment();
    }

    @Override
    public Bundle addExtras(Bundle bundle, Bundle fromIntent) {
        // Returns the bundle unchanged; nothing from fromIntent is copied.
        return bundle;
    }

    @Override
    public String getIntentKey() {
        return Constants.KEY_VENUE;
    }

}

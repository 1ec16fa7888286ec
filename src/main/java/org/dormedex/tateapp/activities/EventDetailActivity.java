/*
 * Shows one event in an ActivityEventFragment, passing only the event id read from the intent
 * under KEY_EVENT.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.fragments.ActivityEventFragment;

public class EventDetailActivity extends BaseDetailActivity {


    @Override
    public Fragment createFragment () {
        return new ActivityEventFragment();
    }

    /*
       It doesnt seem we need to add anything here?
     */
    @Override
    public Bundle addExtras(Bundle args, Bundle extras) {
        // Other intent extras are not forwarded; the fragment gets just the id bundle.
        return args;
    }

    @Override
    public String getIntentKey() {
        return Constants.KEY_EVENT;
    }

}

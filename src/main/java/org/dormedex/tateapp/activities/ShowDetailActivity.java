/*
 * Hosts the show detail fragment under the show intent key and passes extras through without
 * adding anything from saved data.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.fragments.ShowDetailFragment;

public class ShowDetailActivity extends BaseDetailActivity {

    @Override
    public Fragment createFragment() {
        return new ShowDetailFragment();
    }

    @Override
    public Bundle addExtras(Bundle extras, Bundle savedData) {
        return extras;
    }

    @Override
    public String getIntentKey() {
        return Constants.KEY_SHOW;
    }


}

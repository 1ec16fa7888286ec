/*
 * Opens the artwork detail screen: it reads the artwork URL from the launching intent and forwards
 * it under the same key to an ArtworkDetailFragment hosted in the shared detail layout.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.fragments.ArtworkDetailFragment;

public class ArtworkDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_detail);

        // Requires extras on the intent, since getExtras() returns null otherwise and this line
        // throws. A missing key yields null, which reaches the fragment unchanged.
        final String artworkUrl = getIntent().getExtras().getString(Constants.KEY_ARTWORK);

        // Bundle up artwork details to send to the ArtworkDetailFragment.
        Bundle arguments = new Bundle();
        arguments.putString(Constants.KEY_ARTWORK, artworkUrl);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // Checking the container first keeps a rotation or process restore from adding a second
        // fragment over the restored one, which keeps its original arguments.
        if (fragment == null) {
            fragment = new ArtworkDetailFragment();
            fragment.setArguments(arguments);
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

}

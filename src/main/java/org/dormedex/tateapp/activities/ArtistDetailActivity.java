/*
 * Opens an artist detail screen: it takes the artist URL from the launching intent and passes it
 * under the same key to a new ArtistDetailFragment in the container.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.fragments.ArtistDetailFragment;

public class ArtistDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_detail);

        // The launching intent must carry extras, since getExtras() returns null otherwise and
        // this call throws. A missing key gives null, which is forwarded as is.
        String artistUrl = getIntent().getExtras().getString(Constants.KEY_ARTIST);

        Bundle arguments = new Bundle();
        arguments.putString(Constants.KEY_ARTIST, artistUrl);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // Skipped on recreation, when the restored fragment already holds its original arguments.
        if (fragment == null) {
            fragment = new ArtistDetailFragment();
            fragment.setArguments(arguments);
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
	}
}

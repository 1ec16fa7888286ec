/*
 * Hosts the artists list by placing one ArtistsFragment, with an empty argument bundle, in its own
 * activity_artists layout.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.fragments.ArtistsFragment;

public class ArtistsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_artists);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // Runs only on first creation; a restored fragment is reused, so the container never holds
        // two lists.
        if (fragment == null) {
            fragment = new ArtistsFragment();

            Bundle arguments = new Bundle();
            fragment.setArguments(arguments);

            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
	}
}

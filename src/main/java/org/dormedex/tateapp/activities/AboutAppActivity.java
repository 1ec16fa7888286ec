/*
 * Shows the about screen by hosting one AboutAppFragment, given an empty argument bundle, in the
 * shared detail layout.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.fragments.AboutAppFragment;

public class AboutAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_detail);

        Bundle arguments = new Bundle();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // Adds the fragment only when the container is empty. After recreation the fragment
        // manager has already restored the previous one, and adding again would stack a duplicate.
        if (fragment == null) {
            fragment = new AboutAppFragment();
            fragment.setArguments(arguments);
            fm.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
        }
	}

}

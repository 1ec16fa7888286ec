/*
 * Hosts one detail fragment in fragment_container. onCreate reads an integer id from the launching
 * intent under the subclass's key and copies it into a fresh argument bundle. It then lets the
 * subclass add more arguments and attaches the fragment from createFragment.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.dormedex.tateapp.R;

/**
 * Used for Detail views
 */
abstract public class BaseDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_detail);

        // this can only be run in intent - not savedStateState.
        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when the key is absent from the extras.
        int id = extras.getInt(getIntentKey());
        Bundle args = new Bundle();
        args.putInt(getIntentKey(), id);
        Bundle fragmentArgs = addExtras(args, extras);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // After recreation the fragment manager restores the earlier fragment into the container,
        // so a new one is added only on first creation and never duplicated.
        if (fragment == null) {
            fragment = createFragment();
            fragment.setArguments(fragmentArgs);
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    abstract public String getIntentKey();
    abstract public Bundle addExtras(Bundle args, Bundle extras);
    abstract public Fragment createFragment ();

}

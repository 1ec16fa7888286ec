/*
 * Hosts the room screen. It picks the about fragment when the intent sets KEY_SHOW_ABOUT and the
 * detail fragment otherwise, and it forwards a serialized room found in saved data into the
 * fragment's extras.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.fragments.RoomAboutFragment;
import org.dormedex.tateapp.fragments.RoomDetailFragment;

public class RoomDetailActivity extends BaseDetailActivity {


    @Override
    public Fragment createFragment() {
        if (this.getIntent().getBooleanExtra(Constants.KEY_SHOW_ABOUT, false))
            return new RoomAboutFragment();
        else
            return new RoomDetailFragment();
    }

    @Override
    public Bundle addExtras(Bundle extras, Bundle savedData) {
        // The serialized room is copied only when saved data holds one; otherwise the extras come
        // back unchanged.
        if(savedData.containsKey(Constants.KEY_ROOM_SERIALIZED)) {
            extras.putSerializable(Constants.KEY_ROOM_SERIALIZED, savedData.getSerializable(Constants.KEY_ROOM_SERIALIZED));
        }
        return extras;
    }

    @Override
    public String getIntentKey() {
        return Constants.KEY_ROOM;
    }

}

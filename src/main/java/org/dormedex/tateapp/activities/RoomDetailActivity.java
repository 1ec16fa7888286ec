package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.dormedex.tateapp.fragments.RoomAboutFragment;
import org.dormedex.tateapp.fragments.RoomDetailFragment;

public class RoomDetailActivity extends BaseDetailActivity {


    @Override
    public Fragment createFragment() {
        // The "show_about" extra selects the about fragment; without it the detail fragment is
        // shown.
        if (this.getIntent().getBooleanExtra("show_about", false))
            return new RoomAboutFragment();
        else
            return new RoomDetailFragment();
    }

    @Override
    public Bundle addExtras(Bundle extras, Bundle savedData) {
        // Carries the serialized room from saved state into the extras so a recreated fragment
        // keeps it.
        if(savedData.containsKey("room_serialized")) {
            extras.putSerializable("room_serialized", savedData.getSerializable("room_serialized"));
        }
        return extras;
    }

    @Override
    public String getIntentKey() {
        return "room";
    }

}

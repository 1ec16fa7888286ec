/*
 * Shows a room's heading and its HTML description from a Room that is already serialized into the
 * arguments. Nothing has to be loaded, so the spinner is hidden at once. onCreateView takes the
 * view from the base class, reads the Room and calls populate to fill the view.
 */
package org.dormedex.tateapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.models.art.Room;
import org.dormedex.tateapp.utils.HtmlFixer;

public class RoomAboutFragment extends BaseFragment {

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_room_detail__about;
    }

    private Room mRoom;
    private View mView;

    @Override
    public String getAnalyticsScreenName() {
        return String.format("%s.%s.%s.%s", getGallery().getSlug(), Constants.ScreenName.ROOM, mRoom.getSlug(), Constants.ScreenName.ABOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        hideLoadingSpinner();
        mRoom = (Room) getArguments().getSerializable(Constants.KEY_ROOM_SERIALIZED);
        populate();

        return mView;
    }

    /**
     * The screen is recorded on each resume. mRoom is already set here, because onCreateView runs
     * before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        recordAnalyticsScreen();
    }

    private void populate() {
        TextView headerTextView = (TextView) mView.findViewById(R.id.room_about_heading);
        headerTextView.setText(getString(R.string.about_room_header, mRoom.getTitle()));

        TextView bodyTextView = (TextView) mView.findViewById(R.id.room_about_body);
        bodyTextView.setText(HtmlFixer.formatToHtml(mRoom.getDescription()));

    }
}

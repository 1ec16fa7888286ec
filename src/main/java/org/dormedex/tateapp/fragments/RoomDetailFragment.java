/*
 * Loads one room by id through TateContentProvider and shows its title, summary, audio player and
 * artwork grid, plus buttons for directions and the about page. onCreateView starts the request
 * while the spinner shows. onStart(Call) keeps the call, onSuccess fills the view and onFailure
 * reports connection errors. onStop cancels the call, and onStart() asks again when a cancelled
 * load left the spinner up. mRoom is null until onSuccess, so the analytics name, the click
 * handling and the populate methods depend on it having run.
 */
package org.dormedex.tateapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.activities.MapsSideViewActivity;
import org.dormedex.tateapp.activities.RoomDetailActivity;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.art.Artwork;
import org.dormedex.tateapp.models.art.Room;
import org.dormedex.tateapp.utils.HtmlFixer;
import org.dormedex.tateapp.views.DumbGrid;
import org.dormedex.tateapp.views.adapters.ArtworkSelectAdapter;

import retrofit2.Call;

public class RoomDetailFragment extends BaseAudioFragment implements View.OnClickListener, TateContentProvider.Callback<Room> {
    static final String ANALYTICS_ABOUT_THIS_ROOM = "about_this_room";

    private Room mRoom;
    private View mView;
    private Call mCall;

    @Override
    public String getAnalyticsScreenName() {
        return String.format("%s.%s.%s", getGallery().getSlug(), Constants.ScreenName.ROOM, mRoom.getSlug());
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_room_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        int roomId = getArguments().getInt(Constants.KEY_ROOM);
        showLoadingSpinner();
        new TateContentProvider(getContext()).getRoom(getGallery().getSlug(), roomId, this);
        return mView;
    }

    @Override
    public void onStart(Call call) {
        mCall = call;
    }

    @Override
    public void onSuccess(Room room) {
        // Order matters: mRoom must be set before populateView and before recordAnalyticsScreen,
        // and getAnalyticsScreenName reads mRoom. Click listeners are attached only now, so
        // onClick never runs while mRoom is still null.
        mRoom = room;
        populateView(mView);
        LinearLayout roomLayout = (LinearLayout) mView.findViewById(R.id.room_layout);
        roomLayout.setVisibility(View.VISIBLE);
        setClickListeners(mView);
        hideLoadingSpinner();
        recordAnalyticsScreen();
    }

    @Override
    public void onFailure(Throwable t) {
        // A failure from a call that onStop cancelled is ignored, which leaves the spinner
        // visible. That visible spinner is what makes onStart() request the room again. Only an
        // IOException shows the connection error; other failures just hide the spinner.
        if(mCall != null && !mCall.isCanceled()) {
            hideLoadingSpinner();
            if (t instanceof IOException) {
                showConnectionError();
            }
        }
    }

    public void populateView(View view) {
        populateDetail(view);
        populateAudioPlayer(view, mRoom.getAudio());
        populateArtworkGrid(view);
    }

    public void populateArtworkGrid(View view) {
        ArrayList<Artwork> artworks = mRoom.getArtworks();

        // A null or empty list shows the "none" text and leaves the grid hidden.
        if (artworks == null || artworks.size() == 0) {
            TextView txtNone = (TextView) view.findViewById(R.id.text_grid_room_none);
            txtNone.setVisibility(View.VISIBLE);

        } else {
            LinearLayout gridContainer = (LinearLayout) view.findViewById(R.id.grid_container);
            TextView textGridTitle = (TextView) view.findViewById(R.id.text_title);
            ArtworkSelectAdapter artworkSelectAdapter = new ArtworkSelectAdapter(getContext(), artworks);
            // Builds the grid from an ArtworkSelectAdapter over the artworks and adds it to
            // gridContainer, which is then made visible along with its title.
            DumbGrid dumbGrid = new DumbGrid(artworkSelectAdapter);

            dumbGrid.addTo(gridContainer);

            gridContainer.setVisibility(View.VISIBLE);
            textGridTitle.setVisibility(View.VISIBLE);
        }
    }

    public void populateDetail(View view) {
        TextView title = (TextView) view.findViewById(R.id.text_title);
        title.setText(mRoom.getTitle());
        title.setVisibility(View.VISIBLE);

        TextView summary = (TextView) view.findViewById(R.id.text_summary);
        summary.setText(HtmlFixer.formatToHtml(mRoom.getSummary()));
        summary.setVisibility(View.VISIBLE);

        view.findViewById(R.id.text_about_this_room).setVisibility(View.VISIBLE);
        view.findViewById(R.id.text_take_me_there).setVisibility(View.VISIBLE);
    }

    public void setClickListeners(View view) {
        view.findViewById(R.id.text_take_me_there).setOnClickListener(this);
        view.findViewById(R.id.text_about_this_room).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.text_take_me_there:
                // The room id is sent as the analytics label, and the room's spaces value goes to
                // the map screen.
                recordAnalyticsAction(Constants.Category.BUTTON, "take_me_there", Integer.toString(mRoom.getId()));
                Intent intent = new Intent(getContext(), MapsSideViewActivity.class);
                intent.putExtra(Constants.KEY_MAPS_SPACES_CODE, mRoom.getSpaces());
                startActivity(intent);
                break;

            case R.id.text_about_this_room:
                recordAnalyticsAction(Constants.Category.BUTTON, ANALYTICS_ABOUT_THIS_ROOM, Integer.toString(mRoom.getId()));
                showAbout();
                break;
        }
    }

    /**
     * Passes the loaded Room itself under KEY_ROOM_SERIALIZED, the key RoomAboutFragment reads its
     * room from, with KEY_SHOW_ABOUT set to true.
     */
    public void showAbout() {
        Intent intent = new Intent(getContext(), RoomDetailActivity.class);
        intent.putExtra(Constants.KEY_ROOM_SERIALIZED, mRoom);
        intent.putExtra(Constants.KEY_SHOW_ABOUT, true);
        getContext().startActivity(intent);
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            new TateContentProvider(getContext()).getRoom(getGallery().getSlug(), getArguments().getInt(Constants.KEY_ROOM), this);
        }
    }

    @Override
    public void onStop() {
        // Cancelling marks the call as canceled, and both onFailure and onStart() check that.
        if(mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }
}

/*
 * Lists the current gallery's artists alphabetically, with a tappable side index of initials.
 * onCreateView sets up the views and adapter and requests the list. onSuccess moves names that
 * don't start with a letter to the end and feeds headings and artists into the adapter.
 * displayIndex then builds the side index from the heading positions that getIndexList records,
 * and tapping a letter scrolls the list to its heading. The stored call lets onStop cancel, and
 * onStart() retry, a load that was cut off.
 */
package org.dormedex.tateapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.ArtistReference;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.views.adapters.ArtistsAdapter;

import retrofit2.Call;

public class ArtistsFragment extends BaseFragment implements TateContentProvider.Callback<ArrayList<ArtistReference>>, View.OnClickListener {
    private ListView mListView;
    private Call mCall;
    private Gallery mGallery;
    private ArtistsAdapter mAdapter;
    /**
     * Maps each heading text to its position in the adapter's data; because it is a TreeMap, its
     * keys come back sorted.
     */
    private TreeMap<String, Integer> mIndexMap = new TreeMap<>();
    private LinearLayout mIndexView;
    private TextView mNoArtists;
    private ArrayList<ArtistReference> mArtists;


    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_artists_list;
    }

    @Override
    public String getAnalyticsScreenName() {
        return String.format("%s.%s", mGallery.getSlug(), Constants.ScreenName.ARTISTS);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mGallery = this.getGallery();
        mListView = (ListView) view.findViewById(android.R.id.list);
        mIndexView = (LinearLayout) view.findViewById(R.id.side_index);
        mNoArtists = (TextView) view.findViewById(R.id.text_no_artists);
        TextView title = (TextView) view.findViewById(R.id.text_artists_title);
        title.setText(getString(R.string.artists_title, mGallery.getFullName()));
        mAdapter = new ArtistsAdapter(this.getContext());
        this.getData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.recordAnalyticsScreen();
    }

    private void getData() {
        this.showLoadingSpinner();
        new TateContentProvider(this.getContext()).getArtists(mGallery.getSlug(), this);
    }

    @Override
    public void onStart(Call call) {
        this.mCall = call;
    }

    @Override
    public void onSuccess(ArrayList<ArtistReference> artists) {
        mArtists = artists;
        ArrayList<ArtistReference> toRemove = new ArrayList<>();

        // move the non-alphabetical to the end as one group
        for (ArtistReference artist : mArtists) {
            // Takes the first character as a string; isAlpha is false for digits, punctuation and
            // the like.
            String firstLetter = artist.getName().substring(0, 1);
            if (!StringUtils.isAlpha(firstLetter)) {
                toRemove.add(artist);
            }
        }
        mArtists.removeAll(toRemove);
        // Appending at the end keeps the non-alphabetical names in their original relative order
        // after all the lettered ones, so [Bacon, 1Artist, Adams] becomes [Bacon, Adams, 1Artist].
        mArtists.addAll(mArtists.size(), toRemove);

        // fill adapter with data and headings
        ArrayList<String> indexes = new ArrayList<>();
        String firstLetter;
        for (ArtistReference artist : mArtists) {
            firstLetter = artist.getName().substring(0, 1);
            try {
                // A heading is added the first time an initial is seen, so [Adams, Arp, Bacon]
                // gives the adapter A, Adams, Arp, B, Bacon.
                if (!indexes.contains(firstLetter)) {
                    indexes.add(firstLetter);
                    mAdapter.addHeading(firstLetter);
                }
            } catch (ClassCastException e) {
                System.out.print(e);
            }
            mAdapter.addItem(artist);
        }
        mListView.setAdapter(mAdapter);

        this.displayIndex();
        this.hideLoadingSpinner();

        // An empty list shows the no-artists message.
        if (mArtists.size() == 0) {
            mNoArtists.setVisibility(View.VISIBLE);
        } else {
            mNoArtists.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        if (mCall == null || mCall.isCanceled()) {
            return;
        }
        this.hideLoadingSpinner();
        if (t instanceof IOException) {
            showConnectionError();
        }
    }

    private void displayIndex() {
        this.getIndexList();

        TextView textView;
        // Get sorted list from the TreeMap
        ArrayList<String> indexList = new ArrayList<>(mIndexMap.keySet());

        // separate putting alphabetical list from non
        ArrayList<String> nonAlphaList = new ArrayList<>();
        for (String initial : indexList) {
            if (!StringUtils.isAlpha(initial)) {
                nonAlphaList.add(initial);
            }
        }
        // String order can put initials such as digits before letters, so the non-letter initials
        // are moved back to the end to match the list order.
        indexList.removeAll(nonAlphaList);
        indexList.addAll(indexList.size(), nonAlphaList);

        for (String index : indexList) {
            // Each letter view is inflated without a parent and gets this fragment as its click
            // listener.
            textView = (TextView) this.getActivity().getLayoutInflater().inflate(R.layout.item_side_letter, null);
            textView.setText(index);
            textView.setOnClickListener(this);
            mIndexView.addView(textView);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs for every click; only side_list_item views scroll the list, to the
        // adapter position stored for their text.
        if (v.getId() == R.id.side_list_item) {
            TextView selectedIndex = (TextView) v;
            mListView.setSelection(mIndexMap.get(selectedIndex.getText()));
        }
    }

    private void getIndexList() {
        // Positions are indexes into mAdapter.mData, where headings are Strings, and setSelection
        // uses them as list positions.
        for (int i = 0; i < mAdapter.mData.size(); i++) {
            Object type = mAdapter.mData.get(i);

            if (type instanceof String) {
                // Keeps the first position of each heading text; later duplicates don't overwrite
                // it.
                if (mIndexMap.get(type) == null) {
                    mIndexMap.put((String) type, i);
                }
            }
        }
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            getData();
        }
    }

    @Override
    public void onStop() {
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }
}

/*
 * Builds a list screen from activity_base_list. onCreate adds a header holding an HTML title and
 * an optional button, adds a support footer, takes the subclass's adapter and calls getData to
 * load it. Subclasses fill mAdapter, attach it to mListView when data arrives, and show and hide
 * the spinner around the load; onRestart reloads when the spinner was left showing.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.views.adapters.BaseSectionedListAdapter;

/**
 * Used for list views
 *
 */
abstract public class BaseListActivity extends BaseActivity {

    protected CircularProgressView mProgressView;

    /**
     * Slug of the gallery that was current when the screen was created; data loads and analytics
     * names use it.
     */
    public String mGallerySlug;

    public BaseSectionedListAdapter mAdapter;

    protected ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_list);

        mListView = (ListView) findViewById(android.R.id.list);
        mProgressView = (CircularProgressView) findViewById (R.id.progress_spinner);

        mGallerySlug = GalleryHelper.getCurrentGallery (getApplicationContext()).getSlug();

        // Header and footer are added before any adapter is attached to the list, which older
        // ListView versions require.
        setListHeader ();
        setTitleText();

        setListFooter();

        // The cast needs getListAdapter to return a BaseSectionedListAdapter; the adapter is not
        // attached to mListView here.
        mAdapter = (BaseSectionedListAdapter) getListAdapter();

        // Called last, so the views, adapter and slug it uses are ready.
        getData();
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mProgressView.getVisibility() == View.VISIBLE) {
            getData();
        }
    }

    private void setListFooter() {
        View rootButton = getLayoutInflater().inflate(R.layout.fragment_support_footer, mListView, false);
        mListView.addFooterView(rootButton);
    }

    private void setListHeader () {

        ListView list = (ListView) findViewById(android.R.id.list);
        View header = (View) getLayoutInflater().inflate(R.layout.activity_base_list_header, list, false);

        list.addHeaderView(header);

    }

    private void setTitleText () {

        TextView titleTextView = (TextView) findViewById(R.id.section_title);
        TextView titleButton = (TextView) findViewById(R.id.section_button);

        // getColoredTextString returns HTML, so its font and line-break tags take effect in the
        // title.
        titleTextView.setText (Html.fromHtml(getColoredTextString()));

        String buttonString = getButtonString ();
        // A null label leaves the button in its layout state and sets no listener.
        if (buttonString != null) {
            titleButton.setText(buttonString);
            titleButton.setVisibility(View.VISIBLE);
            titleButton.setOnClickListener(getButtonOnClickListener());
        }

    }

    /**
     * Return the list adapter
     */
    public abstract ListAdapter getListAdapter();

    public abstract String getColoredTextString();

    public abstract String getButtonString ();
    public abstract View.OnClickListener getButtonOnClickListener();

    /**
     * Download data to be used with the list
     */
    public abstract void getData ();

    /**
     * The spinner's visibility also tells onRestart that a load did not finish.
     */
    protected void showLoadingSpinner () {
        mProgressView.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingSpinner () {
        mProgressView.setVisibility(View.GONE);
    }
}

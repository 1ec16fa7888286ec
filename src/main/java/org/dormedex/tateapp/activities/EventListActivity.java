/*
 * Shows the current gallery's upcoming activity events in a list, with a header, a coloured title
 * and a support footer. onCreate builds that list frame and then getData asks TateContentProvider
 * for the gallery's activity overview, passing this activity as the callback. onStart keeps the
 * returned Call so that onStop can cancel it. onSuccess filters and sorts the events, or fills the
 * header's "no events" texts when none remain. The spinner's visibility doubles as the marker of
 * an unfinished load, which onRestart repeats.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.ArrayList;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.activity.ActivityEvent;
import org.dormedex.tateapp.models.activity.ActivityOverview;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.views.adapters.EventListAdapter;

import retrofit2.Call;

public class EventListActivity extends BaseActivity implements TateContentProvider.Callback<ActivityOverview> {

    private ListView mListView;
    private String mGallerySlug;
    protected CircularProgressView mProgressView;
    private Call mCall;
    private TextView mTitle;

    @Override
    public String getAnalyticsScreenName() {
        // Joins the gallery slug and the activity screen constant with a dot. mGallerySlug is only
        // set in onCreate, so before that the slug part is null.
        return String.format("%s.%s", mGallerySlug, Constants.ScreenName.ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_list);
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressView = (CircularProgressView) findViewById(R.id.progress_spinner);
        // The slug taken from this gallery keys both the data request and the analytics screen
        // name.
        Gallery gallery = GalleryHelper.getCurrentGallery(getApplicationContext());

        mGallerySlug = gallery.getSlug();

        // The header and footer are added here, before onSuccess sets any adapter, because
        // ListView on older platform versions accepts headers and footers only ahead of its
        // adapter.
        setListHeader();
        setTitleText();
        setListFooter();
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        recordAnalyticsScreen();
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

    private void getData() {
        // A fresh provider is made for each load, and it answers through onStart, onSuccess and
        // onFailure below.
        TateContentProvider activityProvider = new TateContentProvider(this.getApplicationContext());
        activityProvider.getActivityOverview(mGallerySlug, this);
        // The spinner stays visible until onSuccess or an uncancelled onFailure hides it, and that
        // is what onRestart checks.
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart(Call call) {
        // Keeping the call lets onStop cancel it and lets onFailure tell a cancellation apart from
        // a real error.
        mCall = call;
    }

    @Override
    public void onSuccess(ActivityOverview data) {
        mProgressView.setVisibility(View.GONE);

        // A response whose events are all filtered out takes the same empty branch as one with no
        // events at all.
        ArrayList<ActivityEvent> events = ActivityEvent.excludeMissedAndAfterToday(data.getEvents());

        if (events.size() > 0) {
            // Sorts the filtered list in place before the adapter receives it.
            ActivityEvent.orderByNextOpen(events);
            EventListAdapter adapter = new EventListAdapter(this, events);
            mListView.setAdapter(adapter);
        } else {
            // An empty adapter, so that the list draws its header with the "no events" texts.
            mListView.setAdapter(new EventListAdapter(this, events));
            TextView defaultText = (TextView) findViewById(R.id.default_title);
            int colorBlue = ContextCompat.getColor(this, R.color.colorBlue);
            String titlePrefix = getString(R.string.activity_section_no_events_prefix);
            // The colour int goes straight into a font tag, so after Html.fromHtml only the
            // highlight phrase is coloured, with spaces kept on both sides of it.
            String titleHighlight = "<font color='" + colorBlue +"'> " + getString(R.string.activity_section_no_events_highlight) + "</font> ";
            String titleAffix = getString(R.string.activity_section_no_events_affix);
            String title = titlePrefix + titleHighlight + titleAffix;
            defaultText.setText(Html.fromHtml(title));

            // Allows the longer "no events" title to wrap over several lines.
            defaultText.setSingleLine(false);
            defaultText.setVisibility(View.VISIBLE);
            TextView text = (TextView) findViewById(R.id.default_text);
            text.setText(R.string.activity_section_no_events_text);
            text.setVisibility(View.VISIBLE);
        }
        // The section title stays hidden until a response arrives, then shows in both branches.
        mTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure(Throwable t) {
        // When onStop has cancelled the call, the spinner is left visible so that onRestart
        // reloads. If no call was ever started, nothing changes.
        if (mCall != null && !mCall.isCanceled()) {
            mTitle.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        }
    }

    private void setListFooter() {
        View footer = getLayoutInflater().inflate(R.layout.fragment_support_footer, mListView, false);
        mListView.addFooterView(footer);
    }

    public void setTitleText() {
        // mTitle is only assigned here, and onSuccess and onFailure later use it, so this has to
        // run in onCreate before any callback can arrive.
        mTitle = (TextView) findViewById(R.id.section_title);

        int colorBlue = ContextCompat.getColor(this, R.color.colorBlue);
        String titlePrefix = this.getString(R.string.activity_section_title_prefix);
        String titleHighlight = "<font color='" + colorBlue +"'> " + getString(R.string.activity_section_title_main) + "</font> ";
        String titleAffix = getString(R.string.activity_section_title_affix);

        String title = titlePrefix + titleHighlight + titleAffix;

        mTitle.setText(Html.fromHtml(title));
    }


    private void setListHeader() {
        // Looks the list up again by the same id, so this is the same view as mListView.
        ListView listView = (ListView) findViewById(android.R.id.list);
        View header = getLayoutInflater().inflate(R.layout.activity_base_list_header, listView, false);
        listView.addHeaderView(header);
    }

    @Override
    public void onStop() {
        // Cancelling here stops a late response from touching views of a stopped screen, and it
        // leaves the spinner up for onRestart.
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }

}

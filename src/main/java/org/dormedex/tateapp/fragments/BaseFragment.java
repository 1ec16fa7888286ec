/*
 * Base for the app's fragments. onCreateView inflates the subclass's layout and finds the spinner,
 * the connection error text and the retry link in the hosting activity, so every host layout must
 * contain those three views. Subclasses show and hide the spinner around loads and call
 * showConnectionError on network failure; the retry link recreates the activity. The analytics
 * helpers send screen names and actions through the application's default tracker, using
 * getAnalyticsScreenName, which subclasses override.
 */
package org.dormedex.tateapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.utils.AnalyticsHelper;
import org.dormedex.tateapp.utils.GalleryHelper;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected CircularProgressView mProgressView;
    protected TextView mConnectionErrorText;
    protected TextView mConnectionRetryText;

    protected abstract int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayout(), container, false);
        // Looked up on the activity rather than the inflated view, so fragments in the same
        // activity share these views.
        mProgressView = (CircularProgressView) getActivity().findViewById(R.id.progress_spinner);
        mConnectionErrorText = (TextView) getActivity().findViewById(R.id.text_connection_error);
        mConnectionRetryText = (TextView) getActivity().findViewById(R.id.text_retry_connection);
        mConnectionRetryText.setOnClickListener(this);
        return view;
    }

    protected Gallery getGallery() {
        return GalleryHelper.getCurrentGallery(getContext());
    }

    protected void showLoadingSpinner() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingSpinner() {
        mProgressView.setVisibility(View.GONE);
    }

    protected void showConnectionError() {
        // Hides the whole drawer layout, so only the error and retry texts remain visible.
        getActivity().findViewById(R.id.drawer_layout).setVisibility(View.GONE);
        mConnectionErrorText.setVisibility(View.VISIBLE);
        mConnectionRetryText.setVisibility(View.VISIBLE);
    }

    protected void hideConnectionError() {
        mConnectionErrorText.setVisibility(View.GONE);
        mConnectionRetryText.setVisibility(View.GONE);
    }

    /**
     * Subclasses call super.onClick first, so the retry link works on every screen.
     */
    @Override
    public void onClick(View view) {
        // Recreating rebuilds the activity and its fragments, which repeats their loads.
        if (view.getId() == R.id.text_retry_connection) getActivity().recreate();
    }

    public void recordAnalyticsScreen() {
        AnalyticsHelper.recordScreenName(((TateApplication) getActivity().getApplication()).getDefaultTracker(), getAnalyticsScreenName());
    }

    public void recordAnalyticsAction(String category, String action) {
        AnalyticsHelper.recordAction(((TateApplication) getActivity().getApplication()).getDefaultTracker(), category, action);
    }

    public void recordAnalyticsAction(String category, String action, String label) {
        AnalyticsHelper.recordAction(((TateApplication) getActivity().getApplication()).getDefaultTracker(), category, action, label);
    }

    public String getAnalyticsScreenName() {
        // Placeholder sent when a subclass does not override this.
        return "NOT_IMPLEMENTED";
    }
}

/*
 * Loads the about content from the content provider when the view is created, then fills the body
 * text, privacy button, title, logo and credits once it arrives. The call handed to the callback's
 * onStart(Call) is kept in mCall, so onStop can cancel it and onStart() can load again when a
 * cancelled load left the spinner showing. A success, or a failure not caused by cancelling,
 * reveals the supported-by group. A cancelled call's failure is ignored, so a stopped screen shows
 * no error.
 */
package org.dormedex.tateapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.About;

import retrofit2.Call;

public class AboutAppFragment extends BaseFragment {
    /**
     * The in-flight request: set by the callback's onStart, cancelled in onStop, and checked in
     * onStart() and onFailure to tell a cancel from a real failure.
     */
    private Call mCall;
    /**
     * Kept so that the privacy click listener can read the policy URL after populateView has
     * returned.
     */
    private About mAbout;
    private TateContentProvider mTateContentProvider;

    @Override
    public void onResume() {
        super.onResume();
        recordAnalyticsScreen();
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_about_app;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Built from the application context, and it must exist before getAboutData runs.
        mTateContentProvider = new TateContentProvider(getActivity().getApplicationContext());
        getAboutData(view);
        return view;
    }

    private void getAboutData(final View view) {
        showLoadingSpinner();
        mTateContentProvider.getAbout(new TateContentProvider.Callback<About>() {
            @Override
            public void onStart(Call call) {
                mCall = call;
            }

            @Override
            public void onSuccess(About model) {
                mAbout = model;
                hideLoadingSpinner();
                // Runs after mAbout is set, because the privacy listener that populateView
                // installs reads mAbout.
                populateView(view, model);
                LinearLayout supportGroup = (LinearLayout) view.findViewById(R.id.supported_by);
                supportGroup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable t) {
                // A cancelled call ends here too; returning early leaves the spinner visible,
                // which is what onStart() looks for before retrying.
                if (mCall == null || mCall.isCanceled()) {
                    return;
                }
                hideLoadingSpinner();
                // Only an IOException, such as a lost connection, shows the connection error; any
                // other failure just hides the spinner.
                if (t instanceof IOException) {
                    showConnectionError();
                }
                LinearLayout mSupportedByLayout = (LinearLayout) view.findViewById(R.id.supported_by);
                mSupportedByLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void populateView(View view, About about) {
        TextView bodyText = (TextView) view.findViewById(R.id.text_about_body);
        bodyText.setText(about.getBodyText());

        Button privacyButton = (Button) view.findViewById(R.id.button_about_privacy);
        privacyButton.setText(R.string.about_privacy);
        privacyButton.setVisibility(View.VISIBLE);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // open the privacy policy url
                String privacyURL = mAbout.getPrivacyPolicyUrl();
                // Hands the policy URL to whatever activity handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyURL));
                startActivity(intent);
            }
        });

        TextView title = (TextView) view.findViewById(R.id.text_about_title);
        title.setText(R.string.about_title);

        ImageView logo = (ImageView) view.findViewById(R.id.image_about_logo);
        Glide.with(getContext()).load(R.drawable.bloomberg_philanthropies_logo).into(logo);

        TextView credits = (TextView) view.findViewById(R.id.text_about_credits);
        credits.setText(R.string.about_credits);
    }

    /**
     * A load that onStop cancelled before it finished, leaving the spinner up, is made again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCall != null && mCall.isCanceled() && mProgressView.getVisibility() == View.VISIBLE) {
            getAboutData(getView());
        }
    }

    @Override
    public void onStop() {
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }

    @Override
    public String getAnalyticsScreenName() {
        return Constants.ScreenName.ABOUT;
    }
}

/*
 * Lets the user page through galleries in a ViewPager, either by swiping or with left and right
 * arrow buttons. onResume binds the views, starts a load through TateContentProvider when none is
 * done or running, and registers a NetworkStateReceiver that retries the load once connectivity
 * returns; onPause unregisters it. loadData and the callbacks set the dataLoading and dataLoaded
 * flags, and these keep the two triggers from sending duplicate requests. On success the pager
 * gets its adapter and a circular page handler, the arrows appear and the spinner hides.
 */
package org.dormedex.tateapp.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.utils.NetworkStateReceiver;
import org.dormedex.tateapp.views.adapters.GalleryPickerAdapter;

import retrofit2.Call;

public class GalleryPickerActivity extends BaseActivity implements View.OnClickListener, TateContentProvider.Callback<ArrayList<Gallery>> {

    ViewPager mViewPager;
    private View leftGalleryButton;
    private View rightGalleryButton;
    /**
     * True from the moment loadData sends a request until either callback runs.
     */
    private boolean dataLoading = false;
    /**
     * Set only by a successful load and cleared by a failure, so a failed load is retried on the
     * next resume or reconnect.
     */
    private boolean dataLoaded = false;
    private NetworkStateReceiver netState;
    private Call mCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_picker);
    }

    @Override
    public void onStart(Call call) {
        mCall = call;
    }

    @Override
    public void onSuccess(ArrayList<Gallery> galleries) {
        // The buttons and the pager are bound in onResume, which runs before any callback from the
        // load it starts.
        leftGalleryButton.setVisibility(View.VISIBLE);
        rightGalleryButton.setVisibility(View.VISIBLE);
        findViewById(R.id.progress_spinner).setVisibility(View.GONE);

        GalleryPickerAdapter adapter = new GalleryPickerAdapter(getSupportFragmentManager(), galleries);

        mViewPager.setAdapter(adapter);
        // A new CircularViewPagerHandler is added as a page listener on each successful load.
        mViewPager.addOnPageChangeListener(new CircularViewPagerHandler(mViewPager));

        dataLoaded = true;
        dataLoading = false;
    }

    @Override
    public void onFailure(Throwable t) {
        t.printStackTrace();
        // Clearing both flags allows the next resume or connectivity change to retry. Only
        // IOException shows the connection toast; other failures are just printed.
        dataLoaded = false;
        dataLoading = false;
        if (t instanceof IOException) {
            showConnectionError();
        }
    }

    private void showConnectionError() {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG);
        toast.show();

    }

    @Override
    public void onClick(View view) {
        // Moves one page from the current item, so item 2 goes to 1 on the left arrow and to 3 on
        // the right. ViewPager clamps any index outside its pages.
        int currentGalleryIndex = mViewPager.getCurrentItem();
        switch (view.getId()) {
            case R.id.left_gallery_picker:
                currentGalleryIndex--;
                switchGallery(currentGalleryIndex);
                break;
            case R.id.right_gallery_picker:
                currentGalleryIndex++;
                switchGallery(currentGalleryIndex);
                break;
        }
    }

    private void switchGallery(int galleryIndex) {
        mViewPager.setCurrentItem(galleryIndex);
    }

    @Override
    protected boolean useToolbar() {
        return false;
    }

    @Override
    public void onStop() {
        if (mCall != null) {
            mCall.cancel();
        }
        super.onStop();
    }

    public void loadData() {
        // The flag is set before the request goes out, so a connectivity callback in between does
        // not start a second load.
        dataLoading = true;
        TateContentProvider tateContentProvider = new TateContentProvider(this.getApplicationContext());
        tateContentProvider.getGalleriesWithOpeningHours(this);
    }

    public void monitorNetworkAndReloadData() {
        // A new receiver is made on each resume, and onPause unregisters it.
        netState = new NetworkStateReceiver();
        netState.onConnectivityChange(new NetworkStateReceiver.Callback() {
            @Override
            public void call(boolean connected) {
                // Reloads only when the network is back and no load has succeeded or is running.
                if (connected && !dataLoaded && !dataLoading) {
                    loadData();
                }
            }
        });
        netState.register(this.getApplicationContext());
    }

    public void unmonitorNetwork() {
        netState.unregister(this.getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are bound on every resume, and onSuccess and onClick use these references.
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        leftGalleryButton = findViewById(R.id.left_gallery_picker);
        rightGalleryButton = findViewById(R.id.right_gallery_picker);

        if (!dataLoaded && !dataLoading) {
            loadData();
        }
        // The receiver is registered after the initial load check, so a reload it triggers still
        // sees dataLoading set by that load.
        monitorNetworkAndReloadData();
        leftGalleryButton.setOnClickListener(this);
        rightGalleryButton.setOnClickListener(this);

        TateApplication application = (TateApplication) getApplication();
        application.nullifyLocationCache();
        application.nullifyCurrentTour();

        recordAnalyticsScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        unmonitorNetwork();
    }

    @Override
    public String getAnalyticsScreenName() {
        return Constants.ScreenName.PICKER;
    }

    @Override
    protected boolean showMinimisedTour() {
        return false;
    }
}

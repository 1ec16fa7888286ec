/*
 * Application-wide state shared by the screens. onCreate installs the default font for
 * Calligraphy, an analytics tracker is built on first request, and fields hold the current
 * gallery, location and tour. SDK start-up runs one attempt at a time: waitForSDKInitialization
 * queues callers under a private lock, the first caller starts initialization, and the SDK's
 * completion callback answers and clears the whole queue. Only the gallery and tracker accessors
 * are synchronized; the other fields are plain reads and writes.
 */
package org.dormedex.tateapp;

import android.app.Application;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinSDKCallback;

import java.util.ArrayList;

import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.Space;
import org.dormedex.tateapp.models.tour.Tour;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TateApplication extends Application {

    /**
     * Tour progress: the tour, the current stop index and the saved fragment state, all reset
     * together by nullifyCurrentTour.
     */
    private Tour currentTour;
    private Integer tourCurrentStop;
    public Fragment.SavedState tourFragmentState;

    @Override
    public void onCreate() {
        super.onCreate();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/TateNewPro-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Synchronized on the application, so concurrent first calls create only one tracker and
        // later calls return that same instance.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Debug builds put analytics into dry-run mode, so hits are not sent.
            if (BuildConfig.BUILD_TYPE.equals("debug")) {
                analytics.setDryRun(true);
            }
            mTracker = analytics.newTracker(R.xml.tracker);
        }
        return mTracker;
    }
    private Tracker mTracker;

    private Gallery mCurrentGallery;
    synchronized public Gallery getCurrentGallery() {
        return mCurrentGallery;
    }
    synchronized public void setCurrentGallery(Gallery currentGallery) {
        mCurrentGallery = currentGallery;
    }

    /**
     * Guarded by lock: the callbacks waiting for the SDK, whether initialize is already running,
     * and whether the last attempt succeeded.
     */
    private ArrayList<MovinSDKCallback> callbacks;
    private Object lock = new Object();
    private boolean isInitializing = false;
    private boolean isInitialized = false;

    public TateApplication() {
        this.callbacks = new ArrayList<>();
    }

    /**
     * Three cases. If already initialized, the callback runs at once on the caller's thread. If
     * initialization is running, the callback is only queued. Otherwise it is queued and starts
     * initialization. A failed attempt leaves isInitialized false and clears isInitializing, so
     * the next caller starts a new attempt.
     */
    public void waitForSDKInitialization( MovinSDKCallback callback ) {
        synchronized (this.lock) {
            if (this.isInitialized) {
                callback.initialized(true, null);
            } else {
                this.callbacks.add(callback);
                if (!isInitializing) {
                    isInitializing = true;
                    this.initializeMovinSDK();
                }
            }
        }
    }

    private void initializeMovinSDK() {
        // The beacon cache protocol is set before initialize, so it is already in place when the
        // SDK starts.
        MovinCacheProtocol cacheStrategy = new MovinCacheProtocol(true, true, 0, (60 * 60 * 24 * 7), 15, 60);
        MovinSDK.setCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_BEACONS, cacheStrategy);

        MovinSDK.initialize("YOUR_MOVIN_CUSTOMER", "YOUR_MOVIN_API_KEY", this, new MovinSDKCallback() {
            @Override
            public void initialized( boolean b, Exception e ) {
                // Runs under the same lock as waitForSDKInitialization, so no callback can be
                // queued between answering the list and clearing it. Each queued callback receives
                // the same success flag and exception once.
                synchronized (lock) {
                    isInitializing = false;
                    isInitialized = b;
                    for ( MovinSDKCallback callback : callbacks ) {
                        callback.initialized(b, e);
                    }
                    callbacks.clear();
                }
            }
        });
    }

    private MovinEntity mCurrentMovinEntity;
    public MovinEntity getCurrentMovinEntity () {
        return this.mCurrentMovinEntity;
    }
    public void setCurrentMovinEntity ( MovinEntity movinEntity ) {
        this.mCurrentMovinEntity = movinEntity;
    }

    private Object mCurrentLocationObj;
    public Object getmCurrentLocationObj() {
        return this.mCurrentLocationObj;
    }
    public void setCurrentLocationObj( Object obj ) {
        this.mCurrentLocationObj = obj;
    }

    private Space mCurrentEntitySpace;
    public Space getCurrentEntitySpace() {
        return this.mCurrentEntitySpace;
    }
    public void setCurrentEntitySpace( Space space ) {
        this.mCurrentEntitySpace = space;
    }

    /**
     * Clears all three location fields in one call, so none is left over from a previous location.
     */
    public void nullifyLocationCache() {
        this.setCurrentLocationObj(null);
        this.setCurrentEntitySpace(null);
        this.setCurrentMovinEntity(null);
    }

    public void setCurrentTour( Tour currentTour ) {
        this.currentTour = currentTour;
    }
    public Tour getCurrentTour() {
        return this.currentTour;
    }

    public void setTourCurrentStop( Integer index ) {
        this.tourCurrentStop = index;
    }
    public Integer getTourCurrentStop() {
        return this.tourCurrentStop;
    }

    public void setTourFragmentState( Fragment.SavedState fragment_state ) {
        this.tourFragmentState = fragment_state;
    }
    public Fragment.SavedState getTourFragmentState() {
        return this.tourFragmentState;
    }

    /**
     * Resets tour progress. The public tourFragmentState field is cleared too, so code reading the
     * field directly also sees null.
     */
    public void nullifyCurrentTour() {
        this.currentTour = null;
        this.tourCurrentStop = null;
        this.tourFragmentState = null;
    }
}

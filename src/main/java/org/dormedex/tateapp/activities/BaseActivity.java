/*
 * Supplies the shared frame for the app's screens. When a subclass calls setContentView, it wires
 * up the toolbar and a navigation drawer whose entries, matched by their label text, start other
 * activities or open the settings dialog. Once the application reports the beacon SDK initialised,
 * it asks for fine location if needed and starts a beacon scanner on the map chosen for the
 * current gallery. Nearest-beacon changes look up the room or hall at the beacon's position and
 * pass it to highlightEntity for subclasses to draw. onResume restarts the scanner and shows or
 * removes the minimised tour fragment, and onStop stops the scanner and cancels pending calls.
 */
package org.dormedex.tateapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polygon;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinSDKCallback;

import java.util.ArrayList;
import java.util.List;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.R;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.fragments.SettingsDialogFragment;
import org.dormedex.tateapp.fragments.TourMinimisedFragment;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.tour.Tour;
import org.dormedex.tateapp.utils.AnalyticsHelper;
import org.dormedex.tateapp.utils.AppUtils;
import org.dormedex.tateapp.utils.GalleryHelper;
import org.dormedex.tateapp.views.adapters.NavigationAdapter;

import retrofit2.Call;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

abstract public class BaseActivity extends AppCompatActivity
        implements MovinBeaconScannerListener,
                   ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Main toolbar
     */
    protected Toolbar mToolbar;

    /**
     * Toolbar title
     */
    protected TextView mToolbarTitle;

    /**
     * Tour title in main toolbar 
     */
    protected TextView mTourToolbarTitle;

    /**
     * Set in setContentView, and again in onResume if still null; the beacon, tour and analytics
     * code reach tour state and the location cache through it.
     */
    protected TateApplication mApplication;


    /**
     * Works only after setToolbar has looked up the title view; before that mToolbarTitle is null.
     */
    public void setToolbarTitle(CharSequence title) {
        mToolbarTitle.setText(title);
    }

    public void setTourToolbarTitle (CharSequence title) {
        mTourToolbarTitle.setText(title);
    }

    public void hideToolbarTitle() {
        mToolbarTitle.setVisibility(View.GONE);
    }

    public void showToolbarTitle() {
        mToolbarTitle.setVisibility(View.VISIBLE);
    }

    public void setToolbar() {

        mToolbar = (Toolbar) findViewById(R.id.toolbar_menu);
        setSupportActionBar(mToolbar);

        // The action bar's own title is turned off so that only the custom title views in the
        // layout show text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        mTourToolbarTitle = (TextView) findViewById(R.id.toolbar_tour_title);

        // Starts with the current gallery's full name; subclasses can replace it through
        // setToolbarTitle.
        setToolbarTitle (GalleryHelper.getCurrentGallery (getApplicationContext()).getFullName());

    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }

    // ============================================================ Navigation

    /* Navigation variables */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationAdapter navigationAdapter;

    /**
     * Needs setToolbar to have run first, because the drawer toggle is built on mToolbar and on
     * the support action bar that setToolbar installs.
     */
    public void setNavigation() {

        ListView navList = (ListView) findViewById(R.id.navList);

        // The labels double as the keys that startIntentActivity matches on, so each must be a
        // distinct string; the tours entry is added or removed afterwards by
        // syncAudioTourNavigation.
        ArrayList<String> list = new ArrayList<>();

        list.add(getString(R.string.nav_art));
        list.add(getString(R.string.nav_activity));
        list.add(getString(R.string.nav_break));
        list.add(getString(R.string.nav_map));
        list.add(getString(R.string.nav_artist));
        list.add(getString(R.string.nav_picker));
        list.add(getString(R.string.nav_settings));
        list.add(getString(R.string.nav_about));

        navigationAdapter = new NavigationAdapter(this, list);
        navList.setAdapter(navigationAdapter);

        // Must come after the adapter is set, because it reads and edits the adapter's first item.
        syncAudioTourNavigation ();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener (mDrawerToggle);

        // syncState makes the hamburger icon match the drawer's open or closed state; onPostCreate
        // syncs it again after state is restored.
        mDrawerToggle.syncState();

        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The destination is picked from the label at the tapped position, which already
                // reflects any tours entry inserted at the top.
                String item = (String) navigationAdapter.getItem(position);

                startIntentActivity(item);


            }
        });

    }

    /**
     * Compares the label with each navigation string in turn using separate ifs, so every branch
     * is tested; a label matching none does nothing. Settings opens a dialog fragment over the
     * current screen and closes the drawer instead of starting an activity.
     */
    private void startIntentActivity (String itemTitle) {

        if ( itemTitle.equals(getString(R.string.nav_tours)) ) {
            startActivity(new Intent(this, TourListActivity.class));
        }

        if ( itemTitle.equals(getString(R.string.nav_art)) ) {
            startActivity(new Intent(this, ShowListActivity.class));
        }
        if ( itemTitle.equals(getString(R.string.nav_activity)) ) {
            startActivity(new Intent(this, EventListActivity.class));
        }
        if ( itemTitle.equals(getString(R.string.nav_break)) ) {
            startActivity(new Intent(this, BreakListActivity.class));
        }
        if ( itemTitle.equals(getString(R.string.nav_map)) ) {
            startActivity(new Intent(this, MapsSideViewActivity.class));
        }

        if ( itemTitle.equals(getString(R.string.nav_artist)) ) {
            startActivity(new Intent(this, ArtistsActivity.class));
        }

        if ( itemTitle.equals(getString(R.string.nav_picker)) ) {
            startActivity(new Intent(this, GalleryPickerActivity.class));
        }


        if ( itemTitle.equals(getString(R.string.nav_settings)) ) {

            FragmentManager fm = getSupportFragmentManager();
            SettingsDialogFragment settingsDialog = new SettingsDialogFragment();
            settingsDialog.show(fm, "fragment_settings_dialog");

            mDrawerLayout.closeDrawer(Gravity.START);
        }

        if ( itemTitle.equals(getString(R.string.nav_about)) ) {
            startActivity(new Intent(this, AboutAppActivity.class));
        }
    }

    /**
     * Keeps a tours entry at index 0 exactly when the current gallery has audio tours. It is
     * inserted if absent and removed if the gallery has none, so repeated calls never add a
     * duplicate; a null gallery counts as having no tours. Example: [Art, Activity, ...] for a
     * gallery with tours becomes [Tours, Art, Activity, ...].
     */
    public void syncAudioTourNavigation () {

        Gallery currentGallery = GalleryHelper.getCurrentGallery(getApplicationContext());
        if (currentGallery != null && currentGallery.getHasAudioTours()) {
            if (!navigationAdapter.getItem(0).equals(getString(R.string.nav_tours))) {
                navigationAdapter.insert (getString(R.string.nav_tours), 0);
            }
        } else {
            if (navigationAdapter.getItem(0).equals(getString(R.string.nav_tours))) {
                navigationAdapter.remove(navigationAdapter.getItem(0));
            }
        }
    }

    // Base Activity stuff ----------------------------------------------------

    /**
     * Should a Toolbar exist on the view? By default true
     */
    protected boolean useToolbar() {
        return true;
    }

    /**
     * Every subclass layout goes through here, so the toolbar and drawer are set up only after the
     * layout's views exist. The scanner is created from the SDK callback whatever its success
     * flag; failures inside createBeaconScanner are logged.
     */
    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        mApplication = (TateApplication) getApplication();

        // Toolbar first, since setNavigation builds on mToolbar.
        if (useToolbar()) {
            setToolbar();
            setNavigation();
        }

        mApplication.waitForSDKInitialization(new MovinSDKCallback() {
            @Override
            public void initialized(boolean isSuccess, Exception exception) {
                createBeaconScanner();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle, which screens without a toolbar lack, gets first chance at the home
        // or hamburger button.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Wraps the base context with the Calligraphy library's wrapper so that custom fonts apply to
     * views inflated in this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Stops scanning while the screen is hidden; onResume starts the scanner again.
     */
    @Override
    protected void onStop() {
        if (beaconScanner != null) {
            beaconScanner.stop(this);
        }
        if (spacesCall != null) {
            spacesCall.cancel();
        }
        if (locationCall != null) {
            locationCall.cancel();
        }
        super.onStop();
    }

    protected MovinBeaconScanner beaconScanner;

    /**
     * On Android 6.0 (M) and later, a missing fine location permission is requested and the method
     * returns; onRequestPermissionsResult calls back here after a grant. Otherwise it gets the SDK
     * scanner, resolves mapId for the current gallery, adds that map and starts scanning with this
     * activity as listener. Any exception is logged and leaves scanning off.
     */
    protected void createBeaconScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions( this, new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  }, 0 );
                return;
            }
        }

        try {
            beaconScanner = MovinSDK.getBeaconScanner();

            // Must run before getMap so that mapId holds the current gallery's map id.
            setMapConfig();
            MovinMap map = MovinSDK.getMap(mapId);
            beaconScanner.addMap(map, null);
            beaconScanner.start(this);
        } catch(Exception e) {
            Log.e("Map Issue", "Could not create a beacon scanner: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Hands a fragment's answer on to that fragment.
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Only the first result is read, matching the single permission that createBeaconScanner
        // asks for; an empty result array does nothing.
        if( grantResults.length > 0 ) {
            if( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                createBeaconScanner();
            } else if( grantResults[ 0 ] == PackageManager.PERMISSION_DENIED ) {
                // The dialog appears only while the system still allows a rationale. OK calls
                // createBeaconScanner, which asks again because the permission is still missing;
                // the negative button just closes the dialog.
                if( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) ) {
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(BaseActivity.this)
                              .setTitle( R.string.location_alert_title )
                              .setMessage( R.string.location_alert_message )
                              .setPositiveButton( R.string.location_alert_ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      createBeaconScanner();
                                  }
                              } )
                              .setNegativeButton( R.string.location_alert_denied, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                  }
                              } )
                              .show();
                        }
                    } );
                }
            }
        }
    }

    /**
     * Highlight a user's location
     */
    protected Polygon roomPolygon;
    /**
     * didChangeNearestBeacon removes this shape from the map whenever the nearest beacon changes.
     */
    protected Polygon locationPolygon;
    private Call spacesCall;
    private Call locationCall;

    @Override
    public void didRangeBeacons(MovinBeaconScanner beaconScanner, List<MovinRangedBeacon> beacons) {
    }

    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner beaconScanner, MovinRangedBeacon nearestBeacon) {
        // Only beacons that carry a beacon record count as nearest, so the getBeacon calls in
        // didChangeNearestBeacon have data to read.
        return nearestBeacon.getBeacon() != null;
    }

    /**
     * Clears the previous location shape on the UI thread, then finds the map entities at the new
     * beacon's floor position and highlights the first whose base type is Room or Hall, ignoring
     * case. Example: entities [Corridor, Room 2, Hall] give Room 2. A null beacon, or one with no
     * position, clears the application's location cache instead.
     */
    @Override
    public void didChangeNearestBeacon(MovinBeaconScanner beaconScanner, MovinRangedBeacon nearestBeacon) {
        if( locationPolygon != null ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because it runs later, on the UI thread.
                    if( locationPolygon != null ) {
                        locationPolygon.remove();
                        locationCall = null;
                    }
                }
            });
        }

        if( nearestBeacon != null && nearestBeacon.getBeacon() != null ) {
            MovinMap map = nearestBeacon.getBeacon().getGroup().getMap();
            FloorPosition position = nearestBeacon.getBeacon().getPosition();
            if( position == null ) {
                clearBeaconData();
            } else {

                // Results arrive in a callback, so any highlight happens after this method has
                // returned.
                map.getEntitiesInShape(position.position, position.floor, new GetDataListener<List<MovinEntity>>() {
                    @Override
                    public void onGetData(List<MovinEntity> entities, Exception exception) {

                        // No entities come when the map data could not be had.
                        if (entities == null) {
                            return;
                        }
                        MovinEntity mostSignificantEntity = null;
                        for (MovinEntity candidateSpace : entities) {
                            String baseType = candidateSpace.getSubType().getBaseType();

                            // only highlight rooms and halls
                            if (baseType.equalsIgnoreCase("Room") || baseType.equalsIgnoreCase("Hall")) {
                                mostSignificantEntity = candidateSpace;
                                break;
                            }
                        }

                        // return if the location isn't an exhibition space
                        if (mostSignificantEntity == null) {
                            return;
                        }

                        highlightEntity(mostSignificantEntity);
                    }
                });

            }
        } else {
            clearBeaconData();
        }
    }

    /**
     * Hook for subclasses that show a map; the base class draws nothing.
     */
    protected void highlightEntity(MovinEntity entity) {
        // Override to do map specific stuff
    }

    private void clearBeaconData() {
        mApplication.nullifyLocationCache();
    }

    /**
     * Both are set by setMapConfig from the current gallery's slug; mapId picks the map that the
     * scanner tracks.
     */
    protected String mapId;
    protected String mapStyle;

    // TOUR ---------------------------------------------------------

    /**
     * Show minimised tour? By default true
     */
    protected boolean showMinimisedTour() {
        return true;
    }

    /**
     * Shows the minimised tour fragment in baseViewId when the application holds a current tour,
     * starting at stop 0 if no stop is recorded, and removes it otherwise. The shared tag is what
     * lets the later removal find it.
     */
    public void configureForMinimisedTour() {

        Tour currentTour = mApplication.getCurrentTour();
        Integer currentStop = mApplication.getTourCurrentStop();

        if (currentTour!=null) {
            // If we have a tour - show the tour minimised view
            if (currentStop==null) { currentStop = 0; }
            AppUtils.addOrReplaceFragment(this,
                    TourMinimisedFragment.newInstance (currentTour, currentStop),
                    baseViewId(), TourMinimisedFragment.MINIMISED_FRAGMENT_TAG, false);
        } else {
            // Hide minimised view
            AppUtils.removeFragment(this, TourMinimisedFragment.MINIMISED_FRAGMENT_TAG);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-read here because mApplication is otherwise set only in setContentView.
        if( mApplication == null ) {
            mApplication = (TateApplication) getApplication();
        }
        if( showMinimisedTour() ) {
            configureForMinimisedTour();
        }
        // Restarts the scanner that onStop stopped; it is null when the SDK or the permission did
        // not let it be created.
        if (beaconScanner != null) {
            beaconScanner.start(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero animation ids switch off the transition animation for the change of screen.
        overridePendingTransition(0, 0);
    }


    /**
     * Looks up both values by the current gallery's slug, so switching galleries changes the map
     * the next time the scanner is created.
     */
    protected void setMapConfig() {

        String gallerySlug = GalleryHelper.getCurrentGallery(getApplicationContext()).getSlug();

        mapId = Constants.MAPS_IDS.get(gallerySlug);
        mapStyle = Constants.MAPS_STYLES.get(gallerySlug);

    }


    /**
     * Sends getAnalyticsScreenName to the application's default tracker; subclasses that don't
     * override it send the placeholder string.
     */
    public void recordAnalyticsScreen () {

        AnalyticsHelper.recordScreenName(((TateApplication) getApplication()).getDefaultTracker(), getAnalyticsScreenName());

    }

    public void recordAnalyticsAction (String category, String action, String label) {

        AnalyticsHelper.recordAction(((TateApplication) getApplication()).getDefaultTracker(), category, action, label);

    }

    /**
     *  Default id of the view to be used for fragments
     *
     *  Override to use a different layout
     */
    public int baseViewId() {
        return R.id.base_layout;
    }



    /**
     * Return the name of the screen for analytics recording
     */
    public String getAnalyticsScreenName () {
        return "NOT_IMPLEMENTED";
    }

}

/*
 * Shows an indoor map of the current gallery, drawn by the Movin SDK over a GoogleMap, and
 * highlights the given spaces on a preset floor. Two asynchronous events must both happen before
 * loadMap runs: the SDK finishing initialisation, which is awaited through TateApplication, and
 * getMapAsync delivering the GoogleMap. Each handler checks whether the other event has already
 * happened, so whichever comes second starts the load. loadMap fetches the map by id, applies a
 * style, a layer and the floor from the tile manifest, then highlights Room and Hall entities
 * whose names are in the spaceCodes extra.
 */
package org.dormedex.tateapp.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinTileManifest;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment;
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
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.utils.GalleryHelper;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback, MovinBeaconScannerListener, View.OnClickListener {

    private static final String TAG = "MapsActivity";
    private GoogleMap mMap;
    /**
     * Read from the intent extras. It is null when the activity starts without extras, and then
     * neither the floor switch nor any highlighting happens.
     */
    private Float presetFloorLevel;
    private MovinSupportMapFragment mapFragment;
    /**
     * Names of rooms or halls to highlight. It is null without extras, and then nothing is
     * highlighted.
     */
    private ArrayList<String> spaceCodes;
    private Gallery currentGallery;
    /**
     * Besides filling the polygon, this colour picks which polygon field holds the result in
     * showLocationOnMap.
     */
    private final String LOCATION_COLOUR = "#0072CE";
    private final String SPACE_COLOUR = "#228848";

    @Override
    public String getAnalyticsScreenName() {
        return String.format("%s.%s", currentGallery.getSlug(), Constants.ScreenName.OVERVIEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        currentGallery = GalleryHelper.getCurrentGallery(getApplicationContext());

        // Runs after currentGallery is set, because getAnalyticsScreenName reads its slug.
        recordAnalyticsScreen();

        TextView backToOverview = (TextView) findViewById(R.id.text_back_to_overview_button);
        String backToOverviewText = String.format(getString(R.string.map_overview_button), currentGallery.getFullName());
        backToOverview.setText(backToOverviewText);
        backToOverview.setOnClickListener(this);

        TateApplication application = (TateApplication) getApplication();
        application.waitForSDKInitialization(new MovinSDKCallback() {
            @Override
            public void initialized(boolean b, Exception e) {
                // If the GoogleMap is not ready yet, onMapReady starts the load when it arrives.
                // The beacon scanner is created either way.
                if (mMap != null) {
                    loadMap();
                }
                createBeaconScanner();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            presetFloorLevel = extras.getFloat(Constants.KEY_MAPS_FLOOR_LEVEL);
            spaceCodes = extras.getStringArrayList(Constants.KEY_MAPS_SPACES_CODE);
        }

        FragmentManager fm = getSupportFragmentManager();
        mapFragment = (MovinSupportMapFragment) fm.findFragmentById(R.id.map);
        // onMapReady is called later, so mMap stays null until then.
        mapFragment.getMapAsync(this);
    }

    @Override
    public synchronized void onMapReady(GoogleMap googleMap) {
        // mMap is stored before the SDK check, so an SDK callback that comes later finds it set
        // and loads the map itself.
        mMap = googleMap;
        if (MovinSDK.isInitialized()) {
            loadMap();
        }
    }

    private void loadMap() {
        // loadMap can be reached from the SDK callback, so the work is posted to the UI thread,
        // where the map fragment and overlays are touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setMapConfig is called only while mapId is still null, before the map is fetched
                // by that id.
                if (mapId == null) {
                    setMapConfig();
                }

                final MovinMap map = MovinSDK.getMap(mapId);

                // The three downloads only log their outcome. getTileManifest below is requested
                // straight away and does not wait for them.
                map.downloadMapData(new SuccessListener() {
                    @Override
                    public void onResult(boolean success, Exception e) {
                        Log.i(TAG, "Downloaded map data: " + (success ? "true." : "false, " + e.getLocalizedMessage()));
                    }
                });

                map.downloadBeaconData(new SuccessListener() {
                    @Override
                    public void onResult(boolean success, Exception e) {
                        Log.i(TAG, "Downloaded beacon data: " + (success ? "true." : "false, " + e.getLocalizedMessage()));
                    }
                });

                map.downloadTileManifest(new SuccessListener() {
                    @Override
                    public void onResult(boolean success, Exception e) {
                        Log.i(TAG, "Downloaded tile manifest: " + (success ? "true." : "false, " + e.getLocalizedMessage()));
                    }
                });

                map.getTileManifest(new GetDataListener<MovinTileManifest>() {
                    @Override
                    public void onGetData(MovinTileManifest result, Exception e) {
                        // On error the method returns before setMovinMap, so no map or highlight
                        // is shown.
                        if (e != null) {
                            Log.i(TAG, "Could not get tile manifest, cannot show the map with the desired style");
                            return;
                        }

                        // Set first the style and then the layer
                        if (result.getStyles().containsKey(mapStyle)) {
                            mapFragment.setMovinMapStyle(result.getStyles().get(mapStyle));
                        } else {
                            Log.i(TAG, "Could not find style with name " + mapStyle + ", using default style");
                            mapFragment.setMovinMapStyle(result.getDefaultStyle());
                        }

                        // The HDPI layer is applied only when the manifest offers it; otherwise no
                        // layer is set here.
                        if (result.getLayers().containsKey("HDPI")) {
                            mapFragment.setMovinMapLayer(result.getLayers().get("HDPI"));
                        }

                        // Finally, set the base map
                        mapFragment.setMovinMap(map);
                        // The view is fitted to the whole map before the preset floor is selected.
                        mapFragment.fitToMap();
                        if (presetFloorLevel != null) {
                            setFloor(presetFloorLevel);
                        }

                        // Spaces are looked up only after the map and floor are set, because the
                        // highlight compares entity floors with presetFloorLevel.
                        findSpacesToHighlight(map);

                    }
                });
            }
        });

    }

    private void findSpacesToHighlight(final MovinMap map) {
        map.getEntities(new GetDataListener<List<MovinEntity>>() {
            @Override
            public void onGetData(List<MovinEntity> result, Exception e) {
                // No entities come when the map data could not be had.
                if (result == null) {
                    return;
                }
                for (MovinEntity entity : result) {
                    // The base type is compared ignoring case, so only Room and Hall entities are
                    // considered.
                    String entityType = entity.getSubType().getBaseType();

                    if (entityType.equalsIgnoreCase("Room") ||
                            entityType.equalsIgnoreCase("Hall")) {
                        // Entity names must equal an entry of spaceCodes exactly.
                        if (spaceCodes != null && spaceCodes.contains(entity.getName())) {
                            highlightSpaceEntity(entity);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void highlightEntity(MovinEntity entity) {
        // Overrides a BaseActivity hook and draws in the location colour, but only for an entity
        // whose floor equals the preset floor, for example 2.0 matching 2.0.
        if (presetFloorLevel != null && entity.getFloor() == presetFloorLevel) {
            showLocationOnMap(entity, LOCATION_COLOUR);
        }
    }

    private void highlightSpaceEntity(MovinEntity entity) {
        if (presetFloorLevel != null && entity.getFloor() == presetFloorLevel) {
            showLocationOnMap(entity, SPACE_COLOUR);
        }
    }

    private void showLocationOnMap(final MovinEntity entity, final String highlightColour) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PolygonOptions polygonOptions = new PolygonOptions();
                // Each intersect point of the entity becomes a polygon vertex. With no stroke and
                // a z-index of 30, the fill sits above overlays with a lower z-index.
                for (GeoLatLng geoPont : entity.getGeometry().getPointsForIntersect()) {
                    polygonOptions.add(new LatLng(geoPont.lat, geoPont.lng));
                }
                polygonOptions.fillColor(Color.parseColor(highlightColour));
                polygonOptions.strokeWidth(0);
                polygonOptions.zIndex(30);
                // Each field keeps only the newest polygon of its kind, while earlier polygons
                // stay on the map.
                if (highlightColour.equals(LOCATION_COLOUR)) {
                    locationPolygon = mMap.addPolygon(polygonOptions);
                } else {
                    roomPolygon = mMap.addPolygon(polygonOptions);
                }
            }
        });
    }

    private void setFloor(float floor) {
        // The tile floor changes only when the fragment and its tile provider exist, but the title
        // below is updated in any case.
        if (mapFragment != null && mapFragment.getTileProvider() != null) {
            mapFragment.getTileProvider().setFloor(floor);
        }

        // The floor number is the key into the gallery's floor titles, and the title text is
        // posted to the UI thread.
        final String floorTitle = currentGallery.getFloorTitles().get(floor);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView mapTitle = (TextView) findViewById(R.id.text_floorplan_title);
                String mapTitleText = String.format(getString(R.string.map_title), floorTitle);
                mapTitle.setText(mapTitleText);
            }
        });

    }

    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
        // No beacon counts as the nearest one until the GoogleMap is ready.
        if (mMap == null) return false;
        return super.isValidNearestBeacon(scanner, beacon);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_back_to_overview_button:
                // The back button just closes this screen, returning to whatever started it.
                finish();
                break;
        }
    }
}

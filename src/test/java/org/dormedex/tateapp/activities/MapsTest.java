/*
 * Robolectric tests, with native graphics, for the side view of a gallery's floors and the floor
 * map built on the map SDK's Google Maps fragment. The side view marks the spaces passed in
 * "spaces_code". Beacon adverts, sent after Bluetooth is turned on in @Before, add the visitor's
 * location. A tap on a floor band opens the floor map, where polygons, tile overlays and
 * ground-overlay renderers are polled with AppTesting.idleUntil until they appear. floorMap opens
 * the map and waits for the wanted floor, and rendererFloors sums up the renderers on the map.
 * Some tests change shared SDK state, such as the static thread pool, and put it back in finally
 * blocks.
 */
package org.dormedex.tateapp.activities;

import static org.dormedex.tateapp.AppTesting.advertise;
import static org.dormedex.tateapp.AppTesting.launch;
import static org.dormedex.tateapp.AppTesting.next;
import static org.dormedex.tateapp.AppTesting.settle;
import static org.dormedex.tateapp.AppTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import com.dalrovex.movinsdk_googlemaps.MovinSupportMapFragment;
import com.dalrovex.utils.FileNameFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import org.dormedex.tateapp.AppTesting;
import org.dormedex.tateapp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
    @Before
    public void start() throws Exception {
        AppTesting.start();
        // Without Bluetooth on, the beacon adverts sent by advertise would not reach the app.
        AppTesting.bluetoothOn();
    }

    /**
     * Counts the direct children of the side view's frame that hold an icon image. There is one
     * per marked space, plus one for the visitor's location once it is known.
     */
    private static int icons(MapsSideViewActivity sideView) {
        ViewGroup frame = sideView.findViewById(R.id.my_frame);
        int icons = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            icons += frame.getChildAt(i).findViewById(R.id.icon_image) != null ? 1 : 0;
        }
        return icons;
    }

    @Test
    public void sideViewMarksTheSpacesAskedForAndWhereTheVisitorIs() throws Exception {
        ShellTest.pick("Tate Britain");
        MapsSideViewActivity sideView = launch(MapsSideViewActivity.class, new Intent()
                .putStringArrayListExtra("spaces_code", new ArrayList<>(Arrays.asList("B1.1", "B2.2"))));
        // Two space codes were passed, so the frame has two icons.
        assertEquals(2, icons(sideView));
        // No beacon has been heard yet, so there is no location icon.
        assertEquals(null, sideView.findViewById(R.id.location_icon_parent));
        for (int i = 0; i < 3; i++) {
            // The beacon in room B0.1, heard close by.
            advertise(1, 1, -55);
            // settle lets each advert be handled before the next is sent.
            settle();
        }
        // The location is worked out off the test thread, so the test polls until its icon
        // appears.
        AppTesting.idleUntil(() -> sideView.findViewById(R.id.location_icon_parent) != null);
        // 2 marked spaces + 1 visitor icon = 3.
        assertEquals(3, icons(sideView));
    }

    @Test
    public void aSideViewLeftWhileLoadingMarksTheSpacesOnReturn() throws Exception {
        ShellTest.pick("Tate Britain");
        // While the content stub holds its replies, the side view cannot finish loading, and away
        // takes it off screen in that state.
        stubs.ReplacementServers.content().hold(true);
        MapsSideViewActivity sideView;
        try {
            sideView = launch(MapsSideViewActivity.class, new Intent()
                    .putStringArrayListExtra("spaces_code", new ArrayList<>(Arrays.asList("B1.1", "B2.2"))));
            AppTesting.away(sideView);
        } finally {
            // The hold is released in finally so later tests get replies.
            stubs.ReplacementServers.content().hold(false);
        }
        // On return the screen loads what it was asked for and marks both spaces.
        AppTesting.back(sideView);
        assertEquals(2, icons(sideView));
    }

    @Test
    public void aTapOnAFloorOpensItsMapWithTheRoomsAskedFor() throws Exception {
        ShellTest.pick("Tate Britain");
        MapsSideViewActivity sideView = launch(MapsSideViewActivity.class, new Intent()
                .putStringArrayListExtra("spaces_code", new ArrayList<>(Arrays.asList("B2.1"))));
        View image = sideView.findViewById(R.id.side_view);
        // The upper band of the picture is the upper floor, level 2.
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at half the width and 20% of the height of the image is enough to
        // choose a floor.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() * 0.2f, 0));
        MapsActivity map = next(sideView, MapsActivity.class);
        // The chosen floor reaches the map as the float extra "floor_level"; -1 is only the
        // default if it is missing.
        assertEquals(2f, map.getIntent().getFloatExtra("floor_level", -1), 0);
        AppTesting.idleUntil(() -> ((android.widget.TextView) map.findViewById(R.id.text_floorplan_title)).getText().toString().equals("Upper Floor"));
        MovinSupportMapFragment fragment = (MovinSupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap googleMap = fragment.getGoogleMap();
        // The destination room, in green.
        AppTesting.idleUntil(() -> googleMap.getPolygons().size() == 1);
        assertEquals(Color.parseColor("#228848"), googleMap.getPolygons().get(0).getFillColor());
        assertEquals(2.0, fragment.getTileProvider().getFloor(), 0);
        // Tiles for the floor must have arrived before the location part starts.
        AppTesting.idleUntil(() -> !googleMap.getTileOverlays().get(0).getTiles().isEmpty());
        // The visitor is in room B2.2: the beacon there is heard close by.
        for (int i = 0; i < 3; i++) {
            advertise(1, 22, -55);
            settle();
        }
        // The visitor's room is drawn as a second polygon after the destination, which is why
        // index 1 is the blue one.
        AppTesting.idleUntil(() -> googleMap.getPolygons().size() == 2);
        assertEquals(Color.parseColor("#0072CE"), googleMap.getPolygons().get(1).getFillColor());
        tap(map.findViewById(R.id.text_back_to_overview_button));
        // The back-to-overview button finishes the map screen.
        assertTrue(map.isFinishing());
    }

    /** Picks the gallery and opens its floor map on the given floor, once the map shows that floor. */
    private static MovinSupportMapFragment floorMap(String gallery, float floor) throws Exception {
        ShellTest.pick(gallery);
        MapsActivity map = launch(MapsActivity.class, new Intent().putExtra("floor_level", floor));
        MovinSupportMapFragment fragment = (MovinSupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The tile provider is null until the map has set up, so it is checked before its floor is
        // read.
        AppTesting.idleUntil(() -> fragment.getTileProvider() != null && fragment.getTileProvider().getFloor() == floor);
        return fragment;
    }

    @Test
    public void theFloorMapShowsEachFloorsTilesLabelsAndMarkers() throws Exception {
        MovinSupportMapFragment fragment = floorMap("Tate Britain", 1f);
        GoogleMap googleMap = fragment.getGoogleMap();
        // Both floors are shown on the same fragment, one after the other, by setting the tile
        // provider's floor.
        for (float floor : new float[]{1, 2}) {
            fragment.getTileProvider().setFloor(floor);
            // Zoom 18.5 brings in tiles whose keys start with "18/" and the label and marker
            // renderers the assertions wait for.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 18.5f));
            // The floor's label and POI marker, and the tiles of the view at zoom 18 from the
            // floor's tile package.
            AppTesting.idleUntil(() -> rendererFloors(googleMap).equals(Arrays.asList("MovinGMSLabel " + floor, "MovinGMSMarker " + floor)));
            AppTesting.idleUntil(() -> googleMap.getTileOverlays().get(0).getTiles().entrySet().stream()
                    .anyMatch(tile -> tile.getKey().startsWith("18/") && tile.getValue().data != null));
            // Loading a floor's tiles leaves its tile package file on disk at the path the SDK's
            // file name factory gives for this map, density and floor.
            assertTrue(new java.io.File(FileNameFactory.getInstance().getMapTilesFilePath(com.dalrovex.sdk.MovinSDK.getMap("56cc88fe31b475517f0d8385"),
                    "HDPI", "TateBritain", floor)).isFile());
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "hdpi")
    public void onAnHdpiScreenTheLayersReloadFindsTheLayer() throws Exception {
        MovinSupportMapFragment fragment = floorMap("Tate Britain", 1f);
        // On this screen the manifest's default layer is the app's HDPI layer, so it brings the one reload.
        com.dalrovex.maps.MovinMapLayer layer = fragment.getMovinMapLayer();
        // The layer the map uses is the manifest's default layer.
        assertEquals(layer, layer.getTileManifest().getDefaultLayer());
        com.dalrovex.movinsdk_googlemaps.MovinGMSImageRendererManager manager = fragment.getImageRendererManager();
        // Setting a null layer first clears the current one, so the next call sets it again.
        manager.didSetMapLayer(fragment, null);
        // The layer comes again, and its reload runs at once, as a free pool thread may run it.
        java.util.concurrent.ExecutorService pool = com.dalrovex.utils.ThreadPoolHelper.threadPool;
        // The SDK's static pool is swapped for one whose execute runs each task at once on the
        // calling thread, so the reload is finished when didSetMapLayer returns.
        com.dalrovex.utils.ThreadPoolHelper.threadPool = new java.util.concurrent.ThreadPoolExecutor(1, 1, 0,
                java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        };
        try {
            manager.didSetMapLayer(fragment, layer);
        } finally {
            // The original pool is put back even if the call throws, since every later use of the
            // SDK shares it.
            com.dalrovex.utils.ThreadPoolHelper.threadPool = pool;
        }
        GoogleMap googleMap = fragment.getGoogleMap();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 18.5f));
        // After the reload, the label and marker for floor 1 must come back.
        AppTesting.idleUntil(() -> rendererFloors(googleMap).equals(Arrays.asList("MovinGMSLabel 1.0", "MovinGMSMarker 1.0")));
    }

    @Test
    public void aLabelHiddenAndShownAgainOffTheMainThreadKeepsItsSizeAndEndsShown() throws Exception {
        MovinSupportMapFragment fragment = floorMap("Tate Britain", 1f);
        GoogleMap googleMap = fragment.getGoogleMap();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 18.5f));
        AppTesting.idleUntil(() -> rendererFloors(googleMap).contains("MovinGMSLabel 1.0"));
        // The ground overlays carry their renderers as tags, and the first label renderer is
        // taken.
        com.dalrovex.movinsdk_googlemaps.MovinGMSImageRenderer label = googleMap.getGroundOverlays().stream()
                .map(overlay -> (com.dalrovex.movinsdk_googlemaps.MovinGMSImageRenderer) overlay.getTag())
                .filter(renderer -> renderer instanceof com.dalrovex.movinsdk_googlemaps.MovinGMSLabel).findFirst().get();
        com.dalrovex.geojson.GeoShape bounds = label.getBounds();
        // Bounds of 1e-9 on each side are too small for the label, so setting them hides it.
        com.dalrovex.geojson.GeoShape tooSmall = new com.dalrovex.geojson.GeoAABB(label.getPosition(), 1e-9, 1e-9);
        // The overlay size at zoom 18 is saved to check that hiding does not change it.
        com.dalrovex.movinsdk_googlemaps.structs.Size size = label.getOverlaySize(18);
        // Renderers are set from pool threads, whose shows and hides the main thread carries out later.
        offMainThread(() -> label.setBounds(tooSmall));
        // settle runs the show and hide work that the pool thread queued for the main thread.
        settle();
        assertTrue(!label.isVisible());
        // Hiding must leave the overlay's width at zoom 18 as it was.
        assertEquals(size.getWidth(), label.getOverlaySize(18).getWidth(), 1e-9);
        // Show, hide, show from one thread queues three changes, and after settle the last one
        // must win, leaving the label shown.
        offMainThread(() -> {
            label.setBounds(bounds);
            label.setBounds(tooSmall);
            label.setBounds(bounds);
        });
        settle();
        assertTrue(label.isVisible());
    }

    /**
     * Runs the work on a new thread and waits for it with join, so all of the work has run before
     * the call returns. Whatever it queued for the main thread still waits for settle.
     */
    private static void offMainThread(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    @Test
    public void aFloorWithoutATilePackageGetsSingleTiles() throws Exception {
        // Floor 2 of this map is shown first, so the map is ready before the floor is changed.
        MovinSupportMapFragment fragment = floorMap("Tate Liverpool", 2f);
        GoogleMap googleMap = fragment.getGoogleMap();
        // The map has no floor 3, so the cloud has no package for it.
        fragment.getTileProvider().setFloor(3);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 18.5f));
        // Tiles at zoom 18 still arrive for floor 3, fetched one by one.
        AppTesting.idleUntil(() -> googleMap.getTileOverlays().get(0).getTiles().entrySet().stream()
                .anyMatch(tile -> tile.getKey().startsWith("18/") && tile.getValue().data != null));
        // For floor 3 no tile package file exists at the path the file name factory gives.
        assertTrue(!new java.io.File(FileNameFactory.getInstance().getMapTilesFilePath(com.dalrovex.sdk.MovinSDK.getMap("57e12658317ebfaa79c9d835"),
                "HDPI", "TateLiverpool", 3)).isFile());
    }

    @Test
    public void aTileVersionFileLeftEmptyByAnEndedRunCountsAsMissing() throws Exception {
        // The SDK is set up before any gallery is picked, so the version file's path can be built.
        // The test requires the call to return null.
        assertNull(com.dalrovex.sdk.MovinSDKTest.initialize());
        java.io.File version = new java.io.File(FileNameFactory.getInstance().getTileManifestVersionFilePath(
                com.dalrovex.sdk.MovinSDK.getMap("57e12658317ebfaa79c9d835"), "HDPI", "TateLiverpool"));
        version.getParentFile().mkdirs();
        // createNewFile returns true only if the file did not exist, so the test starts from a
        // new, empty version file.
        assertTrue(version.createNewFile());
        // With the empty version file in place, the map must still load and show tiles at zoom 18.
        GoogleMap googleMap = floorMap("Tate Liverpool", 2f).getGoogleMap();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, 18.5f));
        AppTesting.idleUntil(() -> googleMap.getTileOverlays().get(0).getTiles().entrySet().stream()
                .anyMatch(tile -> tile.getKey().startsWith("18/") && tile.getValue().data != null));
    }

    /**
     * Lists each ground overlay's renderer as its class name and floor, sorted. The floor is cast
     * to float so that floor 1 reads "MovinGMSLabel 1.0", matching the "... " + floor strings the
     * tests build from float floors.
     */
    private static java.util.List<String> rendererFloors(GoogleMap googleMap) {
        java.util.List<String> renderers = new ArrayList<>();
        for (com.google.android.gms.maps.model.GroundOverlay overlay : googleMap.getGroundOverlays()) {
            com.dalrovex.movinsdk_googlemaps.MovinGMSImageRenderer renderer = (com.dalrovex.movinsdk_googlemaps.MovinGMSImageRenderer) overlay.getTag();
            renderers.add(renderer.getClass().getSimpleName() + " " + (float) renderer.getFloor());
        }
        java.util.Collections.sort(renderers);
        return renderers;
    }
}

/*
 * Exercises the positioning engine end to end under Robolectric, against replacement servers. Each
 * test starts the SDK for the BRITAIN map, feeds advertised beacons (and, in one test, sensor
 * events), then checks the positions the engine reports, the analytics upload, or failure on a
 * damaged kept database. The engine's listener appends positions to a shared list that the tests
 * read after polling. Setup starts the servers and enables Bluetooth; teardown stops any engine,
 * makes the online positioner available again and resets the SDK, so no test leaves state for the
 * next.
 */
package com.dalrovex.positioning;

import static com.dalrovex.sdk.MovinSDKTest.BRITAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinTileManifest;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinSDKTest;
import com.dalrovex.utils.FileNameFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import stubs.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovinPositioningEngineTest {
    // Where the data puts the beacons of rooms B1.1 and B1.2, on floor 1.
    static final GeoLatLng ROOM_1 = new GeoLatLng(51.4912246, -0.1272836);

    /**
     * A copy-on-write list, so the test thread can read it while the listener keeps appending.
     */
    final List<FloorPosition> positions = new CopyOnWriteArrayList<>();
    /**
     * Null until startEngine runs, which is why reset() checks it before stopping.
     */
    MovinPositioningEngine engine;

    @Before
    public void start() throws Exception {
        ReplacementServers.start();
        // The shadow Bluetooth adapter is enabled before each test, ahead of any beacon
        // advertising.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void reset() throws Exception {
        if (engine != null) {
            engine.stop();
        }
        // Tests that withhold the online positioner switch it back on here, so later tests get
        // online answers again.
        ReplacementServers.mapCloud().setPositionerAvailable(true);
        MovinSDK.reset();
    }

    private void startEngine() throws Exception {
        // The helper's result must be null; any other value fails the test before an engine is
        // created.
        assertNull(MovinSDKTest.initialize());
        MovinMap map = MovinSDK.getMap(BRITAIN);
        engine = map.getPositioningEngine();
        engine.addPositioningListener(new MovinPositioningListener() {
            @Override
            public void updatedPosition(FloorPosition position) {
                positions.add(position.copy());
            }

            @Override
            public void unknownLocation() {
            }

            @Override
            public void initializedPositioningEngine(boolean success, Exception e) {
            }
        });
        engine.start();
    }

    /** Advertises the beacons until the engine has given some positions. */
    private void hearBeacons(boolean both) throws Exception {
        // Polls in rounds of 100 ms, at most 200 of them (about 20 s), and stops once 30 positions
        // are in. Callers read the last position, so an engine that gave none makes the test
        // throw.
        for (int i = 0; i < 200 && positions.size() < 30; i++) {
            com.dalrovex.scanner.MovinBeaconScannerTest.advertise(1, 11, -55, 90);
            // With both set, a second advertisement is added to every round.
            if (both) {
                com.dalrovex.scanner.MovinBeaconScannerTest.advertise(1, 12, -75, 90);
            }
            Thread.sleep(100);
        }
    }

    private double metresFromRoom1(FloorPosition position) {
        // Straight-line length from the fixed ROOM_1 point, which the failure messages report in
        // metres.
        return GeoUtility.calculateLength(position.position, ROOM_1);
    }

    @Test
    public void theOnlinePositionerPutsTheVisitorByTheStrongestBeacon() throws Exception {
        startEngine();
        // The tile manifest is fetched asynchronously and awaited before a tile provider is built
        // from one of its styles and layers.
        MovinTileManifest manifest = MovinSDKTest.<MovinTileManifest>await(MovinSDK.getMap(BRITAIN)::getTileManifest);
        MovinTileProvider tiles = manifest.getStyles().get("TateBritain").createTileProvider(manifest.getLayers().get("HDPI"));
        tiles.setFollowFloor(true);
        // Before any beacon is heard, the tiles sit on floor 0, so the floor check after hearing
        // beacons shows a real change.
        assertEquals(0, tiles.getFloor(), 0);
        hearBeacons(true);
        FloorPosition last = positions.get(positions.size() - 1);
        assertEquals(1f, last.floor, 0);
        // The map's tiles follow the visitor's floor.
        assertEquals(1, tiles.getFloor(), 0);
        // Online fixes must land within 3 m of ROOM_1, tighter than the 5 m allowed below for the
        // offline database.
        assertTrue(last + " is " + metresFromRoom1(last) + " m off", metresFromRoom1(last) < 3);
    }

    @Test
    public void theEnginesPositionsReachTheAnalyticsUpload() throws Exception {
        // Both intervals are static, so the finally block puts back 10000 and 6 even if the test
        // fails, keeping later tests on the usual timing.
        com.dalrovex.analytics.AnalyticsService.ADD_POSITION_INTERVAL = 0;
        com.dalrovex.analytics.AnalyticsService.FLUSH_UPDATES_INTERVAL = 0;
        // Counts the uploads already made, so only posts made during this test are checked.
        int before = ReplacementServers.mapCloud().posts("was/asset/addpositions").size();
        try {
            startEngine();
            // Only the engine's positions: the beacons' own are kept from the upload.
            MovinSDK.getBeaconScanner().removeSilentListener(com.dalrovex.analytics.AnalyticsService._instanceAlways());
            hearBeacons(true);
            // Waits up to 100 rounds of 50 ms, about 5 s, for a new upload to appear.
            for (int i = 0; i < 100 && ReplacementServers.mapCloud().posts("was/asset/addpositions").size() == before; i++) {
                Thread.sleep(50);
            }
        } finally {
            com.dalrovex.analytics.AnalyticsService.ADD_POSITION_INTERVAL = 10000;
            com.dalrovex.analytics.AnalyticsService.FLUSH_UPDATES_INTERVAL = 6;
        }
        List<String> uploads = ReplacementServers.mapCloud().posts("was/asset/addpositions");
        // The first new upload must carry a floor 1 position, the floor where the data puts the
        // beacons.
        assertTrue(uploads.size() > before && uploads.get(before).contains("\"floor\":1"));
    }

    @Test
    public void withTheOnlineAnswerWithheldTheOfflineDatabaseGivesThePosition() throws Exception {
        // The replacement server now withholds online answers, leaving the offline database as the
        // only source of fixes.
        ReplacementServers.mapCloud().setPositionerAvailable(false);
        startEngine();
        hearBeacons(true);
        FloorPosition last = positions.get(positions.size() - 1);
        assertEquals(1f, last.floor, 0);
        // The offline database is allowed 5 m, rather than the 3 m allowed for online answers.
        assertTrue(last + " is " + metresFromRoom1(last) + " m off", metresFromRoom1(last) < 5);
    }

    @Test
    public void stepsMoveThePositionAlongTheHeading() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered with the shadow sensor manager before the engine starts.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // The fixes come from the offline database alone, so they stay put while the visitor walks.
        ReplacementServers.mapCloud().setPositionerAvailable(false);
        startEngine();
        // Only one beacon is heard here, giving a settled starting fix before the walk begins.
        hearBeacons(false);
        FloorPosition before = positions.get(positions.size() - 1);
        // Facing east (north on the device's left), walking a step every 0.6 s.
        for (int step = 0; step < 8; step++) {
            // The first reading has a magnitude of √(3²+4²+10²) ≈ 11.2, above the 9.81 of the
            // second, so each pair makes one peak and return to rest.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{3f, 4f, 10f}).setTimestamp(step).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, 9.81f}).setTimestamp(step).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[]{-20f, 0f, -40f}).setTimestamp(step).build());
            // Advertising carries on during the walk, as in hearBeacons with a single beacon.
            com.dalrovex.scanner.MovinBeaconScannerTest.advertise(1, 11, -55, 90);
            Thread.sleep(600);
        }
        FloorPosition last = positions.get(positions.size() - 1);
        // Moved east, and more east than north or south.
        double east = (last.position.lng - before.position.lng) * Math.cos(Math.toRadians(ROOM_1.lat)) * GeoUtility.EARTH_R * Math.PI / 180;
        double north = (last.position.lat - before.position.lat) * GeoUtility.EARTH_R * Math.PI / 180;
        // Requires more than 0.3 m of eastward travel, with the north-south drift smaller than the
        // eastward travel.
        assertTrue("east " + east + " north " + north, east > 0.3 && Math.abs(north) < east);
    }

    @Test
    public void aKeptDatabaseWhoseManifestCannotBeReadEndsInFailure() throws Exception {
        assertNull(MovinSDKTest.initialize());
        MovinMap map = MovinSDK.getMap(BRITAIN);
        // A first initialize must succeed, leaving the database and its manifest on disk for the
        // edit below.
        assertTrue(MovinSDKTest.awaitSuccess(new PositioningDatabase(map)::initialize));
        // The kept manifest, of the server's version, has lost its floors.
        java.nio.file.Path manifest = java.nio.file.Paths.get(FileNameFactory.getInstance().getPositioningDatabaseManifestFilePath(map));
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(manifest), "UTF-8"));
        json.remove("floors");
        java.nio.file.Files.write(manifest, json.toString().getBytes("UTF-8"));
        // A new PositioningDatabase reads the damaged copy, and with its floors gone, initialize
        // must report failure.
        assertFalse(MovinSDKTest.awaitSuccess(new PositioningDatabase(map)::initialize));
    }
}

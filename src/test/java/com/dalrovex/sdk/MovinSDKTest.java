/*
 * Robolectric tests of MovinSDK start-up, map downloads, caching, entity lookup and translations,
 * plus static helpers used by the other test classes. initialize() starts ReplacementServers and
 * runs the SDK start, while await and awaitSuccess turn a callback API into a blocking call with a
 * 20-second limit. freshStart wipes the SDK's static state, including the private proximityEngine
 * field, before a new initialisation. Tests take the map cloud down through down(), and reset()
 * brings it back up before resetting the SDK, so an outage never carries over into the next test.
 */
package com.dalrovex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinTileManifest;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.FileNameFactory;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MovinSDKTest {
    /**
     * The map id used by the routing and scanner tests.
     */
    public static final String BRITAIN = "56cc88fe31b475517f0d8385";
    /**
     * The four maps that getMaps must match in count and that the download test walks through.
     */
    static final String[] MAP_IDS = {BRITAIN, "56d823ef35aac051a9929d8c", "57e12658317ebfaa79c9d835", "5982e045bde5854a4d3d8b04"};

    /**
     * Each test is a new start of the app: the SDK, whose static state outlives a test, starts
     * anew, with no proximity engine bound to an earlier test's Bluetooth.
     */
    public static void freshStart() throws Exception {
        MovinSDK.reset();
        // The field is private and static, so it is nulled through reflection with a null
        // instance.
        java.lang.reflect.Field engine = MovinSDK.class.getDeclaredField("proximityEngine");
        engine.setAccessible(true);
        engine.set(null, null);
    }

    /** Initialises the SDK as the app does and returns the exception it failed with, if any. */
    public static Exception initialize() throws Exception {
        ReplacementServers.start();
        // Only an SDK that is not initialised is wiped first, so calling this on a started SDK
        // keeps its state.
        if (!MovinSDK.isInitialized()) {
            freshStart();
        }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Exception> error = new AtomicReference<>();
        MovinSDK.initialize("YOUR_MOVIN_CUSTOMER", "YOUR_MOVIN_API_KEY", RuntimeEnvironment.getApplication(),
                new MovinSDKCallback() {
                    @Override
                    public void initialized(boolean success, Exception e) {
                        // Success stores null; a failure stores the callback's exception, or a
                        // generic one when it passes none, so the return value is non-null exactly
                        // when initialisation failed.
                        error.set(success ? null : e != null ? e : new Exception("failed"));
                        done.countDown();
                    }
                });
        // Fails the test if the callback does not arrive within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return error.get();
    }

    /**
     * Hands call a listener that records the data and releases the latch; the error is ignored, so
     * a failed call returns whatever data came with it.
     */
    public static <T> T await(final java.util.function.Consumer<GetDataListener<T>> call) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<T> result = new AtomicReference<>();
        call.accept(new GetDataListener<T>() {
            @Override
            public void onGetData(T data, Exception e) {
                result.set(data);
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    public static boolean awaitSuccess(final java.util.function.Consumer<SuccessListener> call) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // An array element, because the anonymous class can write only into a captured effectively
        // final reference.
        final boolean[] result = new boolean[1];
        call.accept(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                result[0] = success;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    @Before
    public void start() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void reset() throws Exception {
        // Brings the cloud back only if this test took it down, before the SDK is reset.
        if (down) {
            down(false);
            down = false;
        }
        MovinSDK.reset();
    }

    private boolean down;

    private void down(boolean down) throws Exception {
        ReplacementServers.mapCloud().setDown(down);
        this.down = down;
    }

    @Test
    public void initializesAgainstTheMapCloudAndRetriesAfterAFailure() throws Exception {
        // With the cloud down, initialize must return an error and leave the SDK uninitialised;
        // once the cloud is up, a second call must succeed.
        down(true);
        assertNotNull(initialize());
        assertFalse(MovinSDK.isInitialized());
        down(false);
        assertNull(initialize());
        assertTrue(MovinSDK.isInitialized());
        assertEquals(4, MovinSDK.getMaps().size());
        assertTrue(MovinSDK.getStyles().containsKey("TateBritain"));
        assertEquals("1.0.0", await((GetDataListener<String> l) -> MovinSDK.getServerVersion(l)));
        // With the cloud down, the version comes with the error.
        down(true);
        final AtomicReference<Exception> failure = new AtomicReference<>();
        // Wraps the listener to keep the error, which await itself discards.
        await((GetDataListener<String> l) -> MovinSDK.getServerVersion((version, e) -> {
            failure.set(e);
            l.onGetData(version, e);
        }));
        assertNotNull(failure.get());
    }

    @Test
    public void downloadsEveryMapsDataAndReadsItFromTheCacheOnTheNextStart() throws Exception {
        assertNull(initialize());
        // For each map, all three downloads must succeed before its tile manifest, entities,
        // beacons and nearest navigation node are checked.
        for (String id : MAP_IDS) {
            final MovinMap map = MovinSDK.getMap(id);
            assertTrue(id, awaitSuccess(map::downloadMapData));
            assertTrue(id, awaitSuccess(map::downloadBeaconData));
            assertTrue(id, awaitSuccess(map::downloadNavigationNodes));
            MovinTileManifest manifest = await(map::getTileManifest);
            assertTrue(manifest.getLayers().containsKey("HDPI"));
            // Expects exactly seven entities per floor and at least two beacons per floor.
            assertEquals(7 * map.getFloors().size(), await((GetDataListener<List<MovinEntity>> l) -> map.getEntities(l)).size());
            assertTrue(2 * map.getFloors().size() <= await((GetDataListener<List<com.dalrovex.maps.MovinBeacon>> l) -> map.getBeacons(l)).size());
            assertNotNull(map.getNearestNavigationNode(new FloorPosition(map.getFloors().get(0).getFloorNumber(),
                    map.getGeometry().getBoundingBox().getOrigin())));
        }
        MovinSDK.reset();
        // Resets the SDK and takes the cloud down, so the next start can use only what the loop
        // above cached.
        down(true);
        // Down, the cloud answers nothing: the configuration and map data come from the cache.
        assertNull(initialize());
        MovinMap map = MovinSDK.getMap(BRITAIN);
        assertTrue(awaitSuccess(map::downloadMapData));
        // 21 entities for BRITAIN, which by the seven-per-floor check above means three floors.
        assertEquals(21, await((GetDataListener<List<MovinEntity>> l) -> map.getEntities(l)).size());
    }

    @Test
    public void findsTheRoomHoldingAPointOnItsFloorOnly() throws Exception {
        assertNull(initialize());
        final MovinMap map = MovinSDK.getMap(BRITAIN);
        assertTrue(awaitSuccess(map::downloadMapData));
        // The middle of room B1.2 on floor 1 (the data's rooms lie 30 m apart, east of the origin).
        MovinEntity room1 = null;
        for (MovinEntity entity : await((GetDataListener<List<MovinEntity>> l) -> map.getEntities(l))) {
            if (entity.getName().equals("B1.2")) {
                room1 = entity;
            }
        }
        final GeoLatLng middle = room1.getGeometry().getBoundingBox().getOrigin();
        // A 1 m shape at the room's box origin finds exactly B1.2, while the synchronous overload
        // with 5 m returns an empty list.
        List<MovinEntity> found = await((GetDataListener<List<MovinEntity>> l) -> map.getEntitiesInShape(middle, 1f, l));
        assertEquals(1, found.size());
        assertEquals("B1.2", found.get(0).getName());
        assertEquals("Room", found.get(0).getSubType().getBaseType());
        assertTrue(map.getEntitiesInShape(middle, 5f).isEmpty());
        // A floor number absent from the named levels is expected to read as the number itself,
        // "7".
        assertEquals("Level 1", map.getFloor(1f).getName());
        assertEquals("7", map.getFloor(7f).getName());
    }

    @Test
    public void translatesMapKeysAfterTheirDownload() throws Exception {
        assertNull(initialize());
        final MovinMap map = MovinSDK.getMap(BRITAIN);
        // Before map translations are downloaded, a key translates to itself.
        assertEquals("ROOM_B0.1", MovinSDK.getInternationalization().translate("ROOM_B0.1", null));
        // A percent sign without a number, and a placeholder with no arguments, stay as they are.
        assertEquals("50% off", MovinSDK.getInternationalization().translate("50% off", new java.util.ArrayList<Object>()));
        assertEquals("Room %1", MovinSDK.getInternationalization().translate("Room %1", null));
        down(true);
        // With the cloud down, the download reports failure through the listener.
        assertFalse(awaitSuccess(l -> MovinSDK.getInternationalization().downloadMapTranslations(map, l)));
        down(false);
        // A failed download is tried again by the next caller.
        assertTrue(awaitSuccess(l -> MovinSDK.getInternationalization().downloadMapTranslations(map, l)));
        assertEquals("Room B0.1", MovinSDK.getInternationalization().translate("ROOM_B0.1", null));
    }

    @Test
    public void clearCacheEmptiesTheCache() throws Exception {
        assertNull(initialize());
        File cache = new File(FileNameFactory.getInstance().getCacheFolderPath());
        // The configuration is cached as maps.json in the customer's folder, and clearCache must
        // remove the whole cache folder.
        assertTrue(new File(cache, "YOUR_MOVIN_CUSTOMER/maps.json").isFile());
        MovinSDK.clearCache();
        assertFalse(cache.exists());
    }
}

/*
 * Robolectric tests of the beacon scanner. advertise() builds an iBeacon scan record and hands it
 * to every LE scan callback on the shadow adapter, so any scanner then running hears it. The
 * shared listener records each ranged list and each change of nearest beacon in thread-safe lists,
 * which the tests poll while they keep advertising. The tests cover ranging and proximity,
 * analytics and battery uploads, shuffled ids, the pre-Lollipop Bluetooth reset after too many
 * devices, and a listener that stops itself during a round. start() enables Bluetooth and
 * initialises the SDK before each test, and reset() restores the analytics intervals and resets
 * the SDK.
 */
package com.dalrovex.scanner;

import static com.dalrovex.sdk.MovinSDKTest.BRITAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import com.dalrovex.analytics.AnalyticsService;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinSDKTest;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MovinBeaconScannerTest {
    /**
     * The proximity UUID written into every advertisement that advertise() builds.
     */
    static final String UUID_OF_MAP = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /** An iBeacon advertisement (tx -59 dBm), with the vendor's scan response giving the battery level. */
    public static void advertise(int major, int minor, int rssi, int battery) {
        // The 48 bytes are the 9-byte prefix, the 16-byte UUID, 5 bytes of major, minor and tx
        // power, and the 18-byte scan response: 9 + 16 + 5 + 18 = 48.
        ByteBuffer bytes = ByteBuffer.allocate(48);
        bytes.put(new byte[]{0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        UUID id = UUID.fromString(UUID_OF_MAP);
        // ByteBuffer is big-endian by default, so the most significant UUID bytes come first.
        bytes.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        // The casts to short keep only the low 16 bits of major and minor.
        bytes.putShort((short) major).putShort((short) minor).put((byte) -59);
        bytes.put(new byte[]{0x03, 0x09, 0x41, 0x42, 0x0d, 0x16, 0x34, 0x12, 0x00, 0x00, 0x00, 0x41, 0x62, 0x33, 0x78, 0x04, 0x02, (byte) battery});
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device address ends in major and minor as two hex bytes, so each beacon has its own
        // address; for example, major 1 and minor 2 give 00:11:22:33:01:02.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", major, minor)),
                ScanRecord.parseFromBytes(bytes.array()), rssi, SystemClock.elapsedRealtimeNanos());
        // A copy, since a scan may start or stop on another thread meanwhile.
        for (ScanCallback callback : new java.util.ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Every list passed to didRangeBeacons, in arrival order; copy-on-write so the test thread can
     * read it while callbacks add to it.
     */
    final List<List<MovinRangedBeacon>> ranged = new CopyOnWriteArrayList<>();
    final List<MovinRangedBeacon> nearest = new CopyOnWriteArrayList<>();
    final MovinBeaconScannerListener listener = new MovinBeaconScannerListener() {
        @Override
        public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons) {
            ranged.add(beacons);
        }

        @Override
        public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
            // Only a ranged beacon matched to a beacon of the map data may become the nearest.
            return beacon.getBeacon() != null;
        }

        @Override
        public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
            nearest.add(beacon);
        }
    };

    @Before
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertNull(MovinSDKTest.initialize());
    }

    @After
    public void reset() {
        // Restores the intervals that the analytics test sets to 0, because these static fields
        // outlive a test.
        AnalyticsService.ADD_POSITION_INTERVAL = 10000;
        AnalyticsService.FLUSH_UPDATES_INTERVAL = 6;
        MovinSDK.reset();
    }

    /** Advertises the two beacons of room B0.1 and B0.2, the first heard close by, until both are ranged. */
    private MovinBeaconScanner rangeTwoBeacons() throws Exception {
        MovinMap map = MovinSDK.getMap(BRITAIN);
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        scanner.addMap(map, null);
        scanner.start(listener);
        // Advertises both beacons every 100 ms, for at most 100 rounds, until the latest ranged
        // list holds two entries and the second is matched to map data; on timeout it returns
        // anyway and the callers' asserts fail.
        for (int i = 0; i < 100 && (ranged.isEmpty() || ranged.get(ranged.size() - 1).size() < 2
                || ranged.get(ranged.size() - 1).get(1).getBeacon() == null); i++) {
            // Beacon 1/1 is heard at -55 dBm and 1/2 at -75 dBm, so 1/1 is expected to rank first.
            advertise(1, 1, -55, 90);
            advertise(1, 2, -75, 80);
            Thread.sleep(100);
        }
        return scanner;
    }

    @Test
    public void rangesTheMapsBeaconsAndNamesTheNearest() throws Exception {
        rangeTwoBeacons();
        List<MovinRangedBeacon> last = ranged.get(ranged.size() - 1);
        assertEquals(1, last.get(0).getBeaconIdentifier().getMinor());
        // At -55 dBm against the -59 dBm tx power, the expected distance is 0.5 m (within 0.02)
        // with IMMEDIATE proximity; -75 dBm gives about 5.83 m (within 0.3) and FAR.
        assertEquals(0.50, last.get(0).getDistance(), 0.02);
        assertEquals(BeaconProximity.IMMEDIATE, last.get(0).getProximity());
        assertEquals(2, last.get(1).getBeaconIdentifier().getMinor());
        assertEquals(5.83, last.get(1).getDistance(), 0.3);
        assertEquals(BeaconProximity.FAR, last.get(1).getProximity());
        MovinRangedBeacon closest = nearest.get(nearest.size() - 1);
        // The nearest beacon reported last is the map's beacon B01 on floor 0.
        assertEquals("B01", closest.getBeacon().getBeaconCode());
        assertEquals(0f, closest.getBeacon().getPosition().floor, 0);
    }

    @Test
    public void analyticsPositionsAndBatteryLevelsReachTheCloud() throws Exception {
        // Both intervals are set to 0 so the addpositions post can arrive within the 5-second poll
        // below; reset() restores them afterwards.
        AnalyticsService.ADD_POSITION_INTERVAL = 0;
        AnalyticsService.FLUSH_UPDATES_INTERVAL = 0;
        rangeTwoBeacons();
        for (int i = 0; i < 100 && ReplacementServers.mapCloud().posts("was/asset/addpositions").isEmpty(); i++) {
            Thread.sleep(50);
        }
        String positions = ReplacementServers.mapCloud().posts("was/asset/addpositions").get(0);
        assertTrue(positions, positions.contains("\"assetId\":\"asset-") && positions.contains("\"floor\":0"));
        // The battery post is awaited only after MovinSDK.reset(), and the last one must carry 90,
        // the level advertised for beacon 1/1.
        MovinSDK.reset();
        for (int i = 0; i < 100 && ReplacementServers.mapCloud().posts("data/beacons/setbeaconbatterylevels").isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<String> battery = ReplacementServers.mapCloud().posts("data/beacons/setbeaconbatterylevels");
        assertTrue(battery.toString(), battery.get(battery.size() - 1).contains("\"batteryLevel\":90"));
    }

    @Test
    public void aShuffledBeaconIsKnownByItsShuffledIdAndTheTranslationIsUploadedOnWifi() throws Exception {
        // Makes the active network a connected Wi-Fi network, the condition under which this test
        // expects the shuffled-id translation to be posted.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        scanner.addMap(MovinSDK.getMap(BRITAIN), null);
        scanner.start(listener);
        for (int i = 0; i < 100 && nearest.isEmpty(); i++) {
            // The advertised major 9 and minor 1 are expected to resolve to the map's beacon B0S,
            // and the upload to pair shuffled major 9 with original minor 99.
            advertise(9, 1, -55, 90);
            Thread.sleep(100);
        }
        assertEquals("B0S", nearest.get(0).getBeacon().getBeaconCode());
        // Counts the shuffledidupdate posts made so far, so that the wait after stop looks only
        // for a new one.
        int before = ReplacementServers.mapCloud().posts("data/beacons/shuffledidupdate").size();
        scanner.stop(listener);
        for (int i = 0; i < 100 && ReplacementServers.mapCloud().posts("data/beacons/shuffledidupdate").size() == before; i++) {
            Thread.sleep(50);
        }
        List<String> updates = ReplacementServers.mapCloud().posts("data/beacons/shuffledidupdate");
        String update = updates.get(updates.size() - 1);
        assertTrue(update, update.contains("\"origMinor\":99") && update.contains("\"shuffledMajor\":9"));
    }

    @Test
    public void beforeLollipopTheScannerResetsBluetoothAfterTooManyDistinctDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Drives the older LeScanCallback path directly, without the SDK, with a listener that
        // ignores every result.
        KitkatBeaconScanner scanner = new KitkatBeaconScanner(org.robolectric.RuntimeEnvironment.getApplication(), adapter);
        scanner.setBeaconListener((result, e) -> { });
        scanner.start();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        byte[] packet = new byte[30];
        // New devices keep coming into range (the scanner may drop packets when they come too fast).
        for (int i = 0; i < 20 * BluetoothCrashResolver.MAX_DISTINCT_DEVICES && adapter.isEnabled(); i++) {
            callback.onLeScan(adapter.getRemoteDevice(String.format("00:11:22:%02X:%02X:%02X", i >> 16 & 0xff, i >> 8 & 0xff, i & 0xff)), -70, packet);
            if (i % 100 == 99) {
                Thread.sleep(20);
            }
        }
        // Waits up to 200 × 25 ms, 5 s, for the scanner to turn the adapter off.
        for (int i = 0; i < 200 && adapter.isEnabled(); i++) {
            Thread.sleep(25);
        }
        // The adapter was turned off; once it is off it is turned on, and once on the scan restarts.
        assertTrue(!adapter.isEnabled());
        // The test sends the STATE_OFF broadcast itself and idles the main looper so the
        // registered receiver runs; the adapter must then be on again.
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
        // Turning Bluetooth off ended the scan.
        adapter.stopLeScan(callback);
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(callback, shadowOf(adapter).getSingleLeScanCallback());
        scanner.stop();
    }

    @Test
    public void aListenerThatStopsInItsCallbackLeavesTheOthersTheirRound() throws Exception {
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        scanner.addMap(MovinSDK.getMap(BRITAIN), null);
        final List<List<MovinRangedBeacon>> heard = new CopyOnWriteArrayList<>();
        // This listener is registered before the shared one and stops itself inside its first
        // didRangeBeacons call; the shared listener must still receive that round.
        scanner.start(new MovinBeaconScannerListener() {
            @Override
            public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons) {
                heard.add(beacons);
                scanner.stop(this);
            }

            @Override
            public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
                // Never accepts a nearest beacon.
                return false;
            }

            @Override
            public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
            }
        });
        scanner.start(listener);
        for (int i = 0; i < 100 && ranged.isEmpty(); i++) {
            advertise(1, 1, -55, 90);
            Thread.sleep(100);
        }
        // There is a single round because the listener stopped itself, and the shared listener got
        // the very same list instance, checked with ==.
        assertEquals(1, heard.size());
        assertTrue(ranged.get(0) == heard.get(0));
    }
}

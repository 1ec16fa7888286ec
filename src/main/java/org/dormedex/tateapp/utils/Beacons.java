/*
 * Turns beacon scans into the visitor's current space. scanSafe waits for the SDK, loads the
 * gallery's map and starts the scanner with this object as its listener. Each change of nearest
 * beacon then looks up the map entities at that beacon's position, takes the first room or hall,
 * and resolves its name to a Space through the content provider; the handler gets that Space or
 * null. Instances come from get(context).in(gallery).handler(handler).build(), and stop() releases
 * the scanner.
 */
package org.dormedex.tateapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinSDKCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dormedex.tateapp.Constants;
import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.client.TateContentProvider;
import org.dormedex.tateapp.models.Gallery;
import org.dormedex.tateapp.models.Space;

import retrofit2.Call;

/**
 * Tells a handler which space of a gallery the visitor is in, from the nearest beacon: the room or
 * hall that holds the beacon, or null when no beacon is near.
 */
public class Beacons implements MovinBeaconScannerListener {

    private static final String TAG = Beacons.class.getSimpleName();

    public interface Handler {
        /** May be called off the main thread. */
        void onSpace(Space space);
    }

    public static class Builder {
        private final Context context;
        private Gallery gallery;
        private Handler handler;

        private Builder(Context context) {
            // Only the application context is kept; scanSafe later casts it to TateApplication.
            this.context = context.getApplicationContext();
        }

        public Builder in(Gallery gallery) {
            this.gallery = gallery;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * build() checks neither field, yet both are needed later: scanSafe reads the gallery's
         * slug, and beacon changes call the handler.
         */
        public Beacons build() {
            return new Beacons(context, gallery, handler);
        }
    }

    public static Builder get(Context context) {
        return new Builder(context);
    }

    private final Context context;
    private final Gallery gallery;
    private final Handler handler;
    /**
     * Assigned inside the SDK callback, so it stays null until initialization has finished and
     * permission is granted; stop() clears it again.
     */
    private MovinBeaconScanner scanner;

    private Beacons(Context context, Gallery gallery, Handler handler) {
        this.context = context;
        this.gallery = gallery;
        this.handler = handler;
    }

    /**
     * Starts scanning once the SDK is ready, if location may be used; any failure is logged.
     */
    public void scanSafe() {
        ((TateApplication) context).waitForSDKInitialization(new MovinSDKCallback() {
            @Override
            public void initialized(boolean success, Exception e) {
                // Without fine location permission, scanning is skipped quietly, with nothing
                // logged and no call to the handler.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                try {
                    // The map id is looked up in Constants.MAPS_IDS by the gallery's slug. Any
                    // exception from that lookup or from the SDK calls lands in the catch below
                    // and is only logged.
                    MovinMap map = MovinSDK.getMap(Constants.MAPS_IDS.get(gallery.getSlug()));
                    scanner = MovinSDK.getBeaconScanner();
                    scanner.addMap(map, null);
                    scanner.start(Beacons.this);
                } catch (Exception ex) {
                    Log.e(TAG, "Could not scan for beacons: " + ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Does nothing if scanning never started or was already stopped, because the scanner field is
     * cleared after stopping.
     */
    public void stop() {
        if (scanner != null) {
            scanner.stop(this);
            scanner = null;
        }
    }

    /**
     * Each ranging round is ignored; only changes of the nearest beacon reach the handler.
     */
    @Override
    public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons) {
    }

    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
        // Rejects ranged beacons that have no beacon record, whose position could not be read in
        // didChangeNearestBeacon.
        return beacon.getBeacon() != null;
    }

    @Override
    public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon nearest) {
        // A lost nearest beacon, a beacon without a record, or a beacon without a position all
        // lead to null, which tells the handler the visitor is in no known space.
        FloorPosition position = nearest == null || nearest.getBeacon() == null ? null : nearest.getBeacon().getPosition();
        if (position == null) {
            handler.onSpace(null);
            return;
        }
        // Asks the beacon's own map for the entities whose shape holds the position on that floor;
        // the answer arrives asynchronously through the listener.
        nearest.getBeacon().getGroup().getMap().getEntitiesInShape(position.position, position.floor, new GetDataListener<List<MovinEntity>>() {
            @Override
            public void onGetData(List<MovinEntity> entities, Exception e) {
                // Entities are checked in the order returned, and the first whose base type is
                // room or hall, in any letter case, wins. A null list yields null even when an
                // error is passed in.
                for (MovinEntity entity : entities == null ? Collections.<MovinEntity>emptyList() : entities) {
                    String baseType = entity.getSubType().getBaseType();
                    if (baseType.equalsIgnoreCase("Room") || baseType.equalsIgnoreCase("Hall")) {
                        // The entity's name serves as the space code looked up in onEntity.
                        onEntity(entity.getName());
                        return;
                    }
                }
                handler.onSpace(null);
            }
        });
    }

    private void onEntity(final String code) {
        // Fetches the whole space map for each resolved entity and picks the entry keyed by the
        // code. A code missing from the map gives null, and so does a failed fetch.
        new TateContentProvider(context).getSpaces(new TateContentProvider.Callback<Map<String, Space>>() {
            @Override
            public void onStart(Call call) {
            }

            @Override
            public void onSuccess(Map<String, Space> spaces) {
                handler.onSpace(spaces.get(code));
            }

            @Override
            public void onFailure(Throwable t) {
                handler.onSpace(null);
            }
        });
    }
}

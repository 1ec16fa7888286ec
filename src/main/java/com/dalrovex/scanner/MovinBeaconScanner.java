/*
 * Enriches proximity-classified beacon scans with the beacons of the added maps and delivers them
 * to registered listeners. addMap downloads each map's beacons into a per-map dictionary keyed by
 * identifier, and findBeacon searches those dictionaries for every result that onGetData receives
 * from the MovinProximityEngine. Each batch is sorted nearest first and wrapped as
 * MovinRangedBeacons. The batch then updates each listener's nearest beacon and is passed to
 * regular listeners and then silent ones. The first regular start starts the engine. The last
 * regular stop calls onStop, which stops the engine and, when on WiFi, posts the collected pairs
 * of shuffled beacon identifier and observed identifier.
 */
package com.dalrovex.scanner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinBeacon;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/***
 * For every map that is added a dictionary from beacon identifier to beacon is kept. Regular beacons are stored under
 * their identifier, shuffled beacons under each of their shuffled identifiers. The MovinBeaconScanner does not
 * discriminate between beacons which do and do not belong to a map. The beaconIdentifier is simply passed on to
 * MovinBeaconScannerListener.
 */
public class MovinBeaconScanner implements APIRequestDelegate, GetDataListener<List<MovinScanResult>>
{
    static Logger logger = LoggerFactory.getLogger(MovinBeaconScanner.class);

    private MovinProximityEngine proximityEngine;
    private Context context;
    /**
     * Maps in the order they were added; a map is listed as soon as addMap is called, and this
     * membership decides whether a finished beacon download is kept.
     */
    List<MovinMap> maps;
    /**
     * Beacon dictionaries keyed by map id; an entry exists only after that map's download
     * succeeded, so a map in maps may have no entry yet.
     */
    Map<String, Map<BeaconIdentifier, MovinBeacon>> mapBeacons;
    /**
     * Regular listeners; the transitions of this list between empty and non-empty start and stop
     * the engine.
     */
    private List<MovinBeaconScannerListener> listeners;
    private List<MovinBeaconScannerListener> silentListeners;
    /**
     * Nearest beacon last reported to each listener through didChangeNearestBeacon; a missing key
     * means nothing was reported yet or null was reported last.
     */
    private Map<MovinBeaconScannerListener, MovinRangedBeacon> nearestBeacons;
    /**
     * Guards against starting the engine twice and against running onStop's stop and upload twice.
     */
    private boolean started;
    /**
     * Maps a shuffled beacon's own identifier to the identifier it was last seen broadcasting; a
     * later sighting of the same beacon overwrites the value.
     */
    private Map<BeaconIdentifier, BeaconIdentifier> shuffledIdMap;
    private APIRequest apiRequest;

    public MovinBeaconScanner(MovinProximityEngine proximityEngine, Context context)
    {
        this.proximityEngine = proximityEngine;
        this.context = context;

        this.maps = new ArrayList<MovinMap>();
        this.mapBeacons = new HashMap<String, Map<BeaconIdentifier, MovinBeacon>>();
        this.listeners = new ArrayList<MovinBeaconScannerListener>();
        this.silentListeners = new ArrayList<MovinBeaconScannerListener>();
        this.nearestBeacons = new HashMap<MovinBeaconScannerListener, MovinRangedBeacon>();
        this.shuffledIdMap = new HashMap<BeaconIdentifier, BeaconIdentifier>();
        // Registering this object as the delegate routes the upload's outcome to receivedResponse
        // and receivedException, which only log it.
        this.apiRequest = new APIRequest(MovinCacheProtocol.doNotCache(), this);
    }

    /**
     * Adds the map and fetches its beacons asynchronously; successListener may be null. The map
     * goes into maps before the download starts, so a repeated addMap takes the duplicate branch,
     * and a removeMap during the download makes the callback discard the result.
     */
    public synchronized void addMap(final MovinMap map, final SuccessListener successListener)
    {
        // Duplicate add: no second dictionary is built; the caller is only told when the download
        // already running for this map completes.
        if (this.maps.contains(map))
        {
            logger.debug("Cannot add map with ID: {} because it is already added", map.getId());

            if (successListener == null)
            { return; }

            // this method fires the callback once mapBeacons is available
            if (map.isDownloadingBeaconData())
            {
                map.getBeacons(new GetDataListener()
                {
                    @Override
                    public final void onGetData(Object data, Exception excp)
                    {
                        // This callback only reports the outcome; storing the dictionary is left
                        // to the callback of the first addMap for this map.
                        if (excp != null)
                        {
                            successListener.onResult(false, excp);
                        }
                        else
                        {
                            successListener.onResult(true, null);
                        }
                    }
                }
                );
            }
            else
            {
                // The map is listed and no download is running, so its beacons are taken as loaded
                // and success is reported at once.
                successListener.onResult(true, null);
            }
            return;
        }

        this.maps.add(map);
        map.getBeacons(new GetDataListener()
        {
            @Override
            public final void onGetData(Object data, Exception excp)
            {
                if (excp != null)
                {
                    // On failure the map is taken back out of maps, so a later addMap for it
                    // downloads again instead of reporting a duplicate.
                    logger.debug("Could not retrieve the beacons of map with ID: {} for reason: {}",
                            map.getId(), excp.getLocalizedMessage());

                    // remove from the list, because we do not consider this map included succesfully
                    MovinBeaconScanner.this.maps.remove(map);

                    if (successListener != null) { successListener.onResult(false, excp); }
                    return;
                }
                // On error, data may not be a list, so it is read only after the exception check.
                List beacons = (List) data;

                logger.debug("Retrieved {} beacons for map with ID: {}", beacons.size(), map.getId());

                // still in the list?
                if (!MovinBeaconScanner.this.maps.contains(map))
                {
                    logger.debug(
                        "Map with ID: {} for which the beacons just were retrieved was removed in the mean time, "
                            + "thus the results will be ignored and the listener will not be called", map.getId());
                    return;
                }

                // Built locally and published in one put at the end, so findBeacon only sees this
                // map's dictionary once it is complete.
                Map<BeaconIdentifier, MovinBeacon> beaconMap = new HashMap<BeaconIdentifier, MovinBeacon>();

                // The three counters feed only the log line below: stored regular beacons,
                // shuffled beacons that had ids, and entries written for those shuffled ids.
                int regularBeaconCount = 0;
                int shuffledBeaconCount = 0;
                int beaconCountInMap = 0;

                for (Object beaconObj : beacons)  // MovinBeacon
                {
                    MovinBeacon beacon = (MovinBeacon) beaconObj;

                    // note that we do NOT check if all future shuffled ids are correctly formed (eg. different from original id)
                    if (beacon.isShuffled())
                    {
                        List<BeaconIdentifier> shuffledIds = beacon.getShuffledIds();
                        // A shuffled beacon without future ids could never be matched to a scan,
                        // so it is skipped and not counted.
                        if (shuffledIds == null || shuffledIds.size() == 0)
                        {
                            logger.debug("Skipping a secure beacon for the future ids are not available");
                            continue;
                        }

                        ++shuffledBeaconCount;

                        // Every shuffled id points to the same MovinBeacon; if two beacons share
                        // an id, the one processed later wins.
                        for (BeaconIdentifier shuffledId : shuffledIds)
                        {
                            beaconMap.put(shuffledId, beacon);
                            ++beaconCountInMap;
                        }
                    }
                    else
                    {
                        // Regular beacons without an identifier are dropped without a log entry.
                        if (beacon.getIdentifier() != null)
                        {
                            beaconMap.put(beacon.getIdentifier(), beacon);
                            ++regularBeaconCount;
                        }
                    }
                }

                // Overwritten entries are the puts minus the distinct keys; for example 3 regular
                // and 10 shuffled entries giving 12 keys means 1 overwrite.
                logger.debug("{} regular beacons added, {} secure beacons added ({} entries),"
                        + " {} beacon entries overwritten ({} total beacons in dictionary)",
                        regularBeaconCount,
                        shuffledBeaconCount,
                        beaconCountInMap,
                        regularBeaconCount + beaconCountInMap - beaconMap.size(),
                        beaconMap.size());

                // Replaces any dictionary stored earlier under the same map id.
                MovinBeaconScanner.this.mapBeacons.put(map.getId(), beaconMap);

                if (successListener != null) { successListener.onResult(true, null); }
            }
        });
    }

    /**
     * Drops the map and its dictionary. A download still running for it finds the map gone and
     * discards its result without calling its listener.
     */
    public void removeMap(MovinMap map)
    {
        if (!this.maps.contains(map))
        {
            logger.debug("Cannot remove map with ID: {} because it is not currently added", map.getId());
            return;
        }

        this.maps.remove(map);
        this.mapBeacons.remove(map.getId());
    }

    public boolean containsMap(MovinMap map)
    {
        return this.maps.contains(map);
    }

    // returns the internal list, not a copy
    public List<MovinMap> getMaps()
    {
        return this.maps;
    }

    /**
     * True from the first regular start until onStop runs.
     */
    public boolean started()
    {
        return this.started;
    }

    /**
     * Checks regular listeners only; a listener registered only as silent gives false.
     */
    public boolean started(MovinBeaconScannerListener listener)
    {
        synchronized (this)
        {
            return (this.listeners != null && this.listeners.contains(listener));
        }
    }

    /**
     * Null and already registered listeners are ignored; only the registration that makes the list
     * size 1 starts the engine.
     */
    public void start(MovinBeaconScannerListener listener)
    {
        synchronized (this)
        {
            if (listener == null || this.listeners.contains(listener))
            {
                logger.debug("Could not start with the given listener because the listener is "
                    + "already added, or no listener was provided");
                return;
            }

            this.listeners.add(listener);

            if (this.listeners.size() == 1)
            {
                logger.debug("Start MovinBeaconScanner.");
                if (this.started)
                {
                    logger.debug("Could not start MovinBeaconScanner because it is already started");
                    return;
                }

                this.started = true;
                // The engine now delivers classified batches to onGetData below.
                this.proximityEngine.start(this);
            }
        }
    }

    /**
     * Removes a regular listener and its nearest-beacon record; removing the last one stops the
     * engine through onStop.
     */
    public void stop(MovinBeaconScannerListener listener)
    {
        synchronized (this)
        {
            if (listener == null || !this.listeners.contains(listener))
            {
                logger.debug("Could not stop with the given listener, because the listener is not added, "
                    + "or no listener was provided");
                return;
            }

            this.listeners.remove(listener);
            // Forgetting the record means that, if the listener registers again, its first valid
            // nearest beacon is reported as a change.
            this.nearestBeacons.remove(listener);

            if (this.listeners.size() == 0)
            { this.onStop(); }
        }
    }

    // silent listeners receive updates, but do not keep the engine running
    public void addSilentListener(MovinBeaconScannerListener listener)
    {
        synchronized (this)
        {
            // Duplicates are skipped so each silent listener gets one didRangeBeacons call per
            // batch.
            if (!this.silentListeners.contains(listener))
            { this.silentListeners.add(listener); }
        }
    }

    public void removeSilentListener(MovinBeaconScannerListener listener)
    {
        synchronized (this)
        {
            // The nearest-beacon record is also dropped, as in stop, so a re-added silent listener
            // starts fresh.
            this.silentListeners.remove(listener);
            this.nearestBeacons.remove(listener);
        }
    }

    /**
     * Stops the engine and then tries to upload shuffledIdMap. Each early return below skips only
     * the upload, and shuffledIdMap keeps its entries for a later stop.
     */
    public void onStop()
    {
        logger.debug("Stop the MovinBeaconScanner");
        if (!this.started)
        {
            logger.debug("Cannot stop the MovinBeaconScanner because it is already stopped");
            return;
        }

        this.started = false;
        this.proximityEngine.stop(this);

        try
        {
            // if there are any translations, upload them
            if (this.shuffledIdMap.size() != 0)
            {
                ConnectivityManager connMgr = null;
                connMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Upload requires a ConnectivityManager, an active network and a WiFi connection;
                // each failed check ends the method silently at verbose level.
                if (connMgr == null)
                {
                    logger.verbose("ConnectivityManager cannot be acquired, do not sync shuffled beacons");
                    return;
                }

                NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
                if (activeInfo == null)
                {
                    logger.verbose("No active network is established, do not sync shuffled beacons");
                    return;
                }

                if (activeInfo.getType() != ConnectivityManager.TYPE_WIFI)
                {
                    logger.verbose("The device is not connected over WiFi, do not sync shuffled beacons");
                    return;
                }

                String postUrl = UrlFactory.updateShuffledIdsUrl();
                // The body is built from the whole of shuffledIdMap; a JSONException thrown while
                // building it lands in the catch below.
                String postData = UrlFactory.updateShuffledIdsPostData(this.shuffledIdMap);

                logger.debug("Upload shuffled beacons url: {}", postUrl);
                logger.debug("Upload shuffled beacons postData: \r\n{}", postData);

                // Sends the request; the result comes back only to receivedResponse or
                // receivedException.
                this.apiRequest.request(postUrl, postData, null, null);
            }
        }
        catch (JSONException e)
        {
            logger.error("JSONException, could not upload shuffled beacons: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
        }
    }

    // APPEARANCE OF A BEACON AND DISAPPEARANCE ARE BOTH REPRESENTED BY MovinScanResult
    // IN THIS IMPLEMENTATION DISAPPEARANCE OF A BEACON OCCURS WITH PROXIMITY UNKNOWN
    @Override
    public synchronized void onGetData(List<MovinScanResult> rawScanResults, Exception exception)  // MovinScanResult
    {
        logger.verbose("Ranged {} beacons", rawScanResults.size());

        // sort the beacons by distance, close to far
        Collections.sort(rawScanResults, new DistanceComparator());

        // convert the raw scan results to ranged beacons (the map beacon can still be null)
        List<MovinRangedBeacon> movinRangedBeacons = new ArrayList<MovinRangedBeacon>();

        for (MovinScanResult rawResult : rawScanResults)
        {
            // Null when no added map has this identifier; the ranged beacon is still built and
            // delivered.
            MovinBeacon mb = this.findBeacon(rawResult);

            MovinRangedBeacon movinRangedBeacon = new MovinRangedBeacon(mb, rawResult.getDistance(),
                    rawResult.getRssi(), rawResult.getProximity(), rawResult.getBeaconIdentifier(), rawResult);
            movinRangedBeacons.add(movinRangedBeacon);

            // track which ids to translate
            if (mb != null && mb.isShuffled() && mb.getIdentifier() != null)
            {
                this.shuffledIdMap.put(mb.getIdentifier(), rawResult.getBeaconIdentifier());
            }
        }

        // update the nearest beacons; copies of the lists, as a listener may stop the scanner from
        // its callback
        this.updateNearestBeacons(movinRangedBeacons, new ArrayList<>(this.listeners));
        this.updateNearestBeacons(movinRangedBeacons, new ArrayList<>(this.silentListeners));

        // call the listeners with the ranged beacons
        for (MovinBeaconScannerListener listener : new ArrayList<>(this.listeners))
        { listener.didRangeBeacons(this, movinRangedBeacons); }

        // call the silent listeners with same data
        for (MovinBeaconScannerListener listener : new ArrayList<>(this.silentListeners))
        { listener.didRangeBeacons(this, movinRangedBeacons); }
    }

    /**
     * For each listener, the candidate is the first beacon in the sorted list that the listener
     * accepts, so it is the closest accepted one. The listener is notified only when the
     * candidate's identifier differs from the stored one, or when exactly one of the two is null.
     */
    private void updateNearestBeacons(List<MovinRangedBeacon> movinRangedBeacons,
            List<MovinBeaconScannerListener> listeners)
    {
        for (MovinBeaconScannerListener listener : listeners)
        {
            // determine the nearest beacon to consider
            MovinRangedBeacon nearestBeaconToConsider = null;
            for (MovinRangedBeacon movinRangedBeacon : movinRangedBeacons)
            {
                if (listener.isValidNearestBeacon(this, movinRangedBeacon))
                {
                    nearestBeaconToConsider = movinRangedBeacon;
                    break;
                }
            }

            // Unknown distances sort last, so a candidate at -1 means no accepted beacon had a
            // known distance. That is treated as having no nearest beacon.
            if (nearestBeaconToConsider != null && nearestBeaconToConsider.getDistance() == -1)
            { nearestBeaconToConsider = null; }

            // determine whether the listener must be notified
            MovinRangedBeacon previousNearestBeacon = this.nearestBeacons.get(listener);

            // should the listener be notified? if either of them is null, it's not identical;
            // and if both are null they are identical
            boolean shouldNotify;
            if (nearestBeaconToConsider == null && previousNearestBeacon == null)
            { shouldNotify = false; }
            else if (nearestBeaconToConsider == null || previousNearestBeacon == null)
            { shouldNotify = true; }
            else
            {
                // Only identifiers are compared, so the same beacon moving closer or farther never
                // triggers a change.
                shouldNotify = !nearestBeaconToConsider.getBeaconIdentifier()
                        .equals(previousNearestBeacon.getBeaconIdentifier());
            }

            if (shouldNotify)
            {
                listener.didChangeNearestBeacon(this, nearestBeaconToConsider);

                // Null is never stored; losing the nearest beacon removes the key, which matches
                // the both-null case above on the next batch.
                if (nearestBeaconToConsider != null)
                { this.nearestBeacons.put(listener, nearestBeaconToConsider); }
                else
                { this.nearestBeacons.remove(listener); }
            }
        }
    }

    // can be null
    private MovinBeacon findBeacon(MovinScanResult result)
    {
        // HashMap iteration order is unspecified, so an identifier present in several maps
        // resolves to any one of their beacons.
        for (Map.Entry<String, Map<BeaconIdentifier, MovinBeacon>> entry : this.mapBeacons.entrySet())
        {
            if (entry.getValue().containsKey(result.getBeaconIdentifier()))
            {
                return entry.getValue().get(result.getBeaconIdentifier());
            }
        }

        return null;
    }

    @Override
    public boolean receivedResponse(Object result, boolean fromCache, APIRequest request, Object ref)
    {
        logger.debug("Beacon scanner request response: {}", result);
        return false;
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest apiRequest, Object ref)
    {
        logger.debug("Beacon scanner request error: {}", exception.getLocalizedMessage());
    }

    // unknown (negative) distances are sorted after known distances
    private final class DistanceComparator implements Comparator<MovinScanResult>
    {
        @Override
        public final int compare(MovinScanResult r0, MovinScanResult r1)
        {
            // Example: distances 3.0, -1 and 0.5 sort as 0.5, 3.0, -1; two negative distances
            // compare by value, so -2 comes before -1.
            if (r0.getDistance() < 0 && r1.getDistance() >= 0)
            { return 1; }

            if (r1.getDistance() < 0 && r0.getDistance() >= 0)
            { return -1; }

            if (r0.getDistance() < r1.getDistance())
            { return -1; }

            if (r0.getDistance() > r1.getDistance())
            { return 1; }

            return 0;
        }
    }
}

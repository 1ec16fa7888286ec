/*
 * Assigns a proximity class to each beacon in the batches delivered by a BufferedBeaconScanner and
 * passes the classified batch to its listeners. It keeps the previous batch's result for each
 * identifier. A beacon missing from a new batch gets one synthetic result with distance -1 and
 * proximity UNKNOWN. The previous class also drives hysteresis, so a beacon near a threshold does
 * not flip between classes. The first start starts the scanner, and the last stop stops it and
 * forgets the history.
 */
package com.dalrovex.scanner;

import android.content.Context;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MovinProximityEngine implements GetDataListener<List<MovinScanResult>>
{
    private static Logger logger = LoggerFactory.getLogger(MovinProximityEngine.class);

    private BufferedBeaconScanner scanner;
    private List<GetDataListener<List<MovinScanResult>>> listeners;
    /**
     * Results of the previous batch by identifier, replaced as a whole after each batch.
     */
    private Map<BeaconIdentifier, MovinScanResult> lastResults;

    /**
     * Below 1.0 a beacon is IMMEDIATE and below 4.0 NEAR. Hysteresis keeps an IMMEDIATE beacon
     * IMMEDIATE up to 1.5 and a NEAR one NEAR up to 6.0.
     */
    private static float nearHysteresis = 2.0f;
    private static float immediateThreshold  = 1.0f;
    private static float immediateHysteresis = 0.5f;
    private static float nearThreshold = 4.0f;

    public MovinProximityEngine(Context context)
    {
        this.listeners = new ArrayList<GetDataListener<List<MovinScanResult>>>();
        this.lastResults = new HashMap<BeaconIdentifier, MovinScanResult>();

        this.scanner = new BufferedBeaconScanner(context);
        this.scanner.setListener(this);
    }

    public void start(GetDataListener<List<MovinScanResult>> listener)
    {
        // Listeners are counted per add, and the scanner starts only when the count reaches one.
        this.listeners.add(listener);

        if (this.listeners.size() == 1)
        { this.scanner.start(); }
    }

    public void stop(GetDataListener<List<MovinScanResult>> listener)
    {
        this.listeners.remove(listener);

        if (this.listeners.size() == 0)
        {
            this.scanner.stop();
            // Clearing history means a restart reports no disappearances for old beacons, and
            // hysteresis begins from UNKNOWN.
            this.lastResults.clear();
        }
    }

    @Override
    public void onGetData(List<MovinScanResult> rawResults, Exception excp)
    {
        // timestamp for the results of beacons that disappeared
        long now = TimingProvider.getInstance().getTime();

        // find the identifiers that are missing from rawResults, which means they have disappeared
        Set<BeaconIdentifier> bids = new HashSet<BeaconIdentifier>();
        for (MovinScanResult r : rawResults)
        {
            bids.add(r.getBeaconIdentifier());
        }

        for (Map.Entry<BeaconIdentifier, MovinScanResult> entry : this.lastResults.entrySet())
        {
            MovinScanResult lr = entry.getValue();

            // Only beacons whose last class was not UNKNOWN get a synthetic result, so a
            // disappearance is reported once. Trace: B at 2.0 is NEAR; the next batch lacks B, so
            // an UNKNOWN result is added; the batch after that finds B UNKNOWN, adds nothing, and
            // B leaves the history.
            if (lr.getProximity() != BeaconProximity.UNKNOWN && !bids.contains(entry.getKey()))
            {
                // this beacon disappeared, create a new result with proximity unknown
                MovinScanResult r = new MovinScanResult(lr.getBeaconIdentifier(), 0, lr.getTxPower(),
                    -1, now);
                r.beaconCode = lr.getBeaconCode();
                r.proximity = BeaconProximity.UNKNOWN;
                r.manufacturerData = lr.hasManufacturerData();
                r.batteryLevel = lr.getBatteryLevel();
                r.firmwareVersion = lr.getFirmwareVersion();
                r.manufacturer = lr.getManufacturer();

                rawResults.add(r);
            }
        }

        List<MovinScanResult> processedResults = new ArrayList<MovinScanResult>();
        Map<BeaconIdentifier, MovinScanResult> newLastResults = new HashMap<BeaconIdentifier, MovinScanResult>();

        for (MovinScanResult rr : rawResults)
        {
            BeaconProximity lastProximity;
            if (this.lastResults.containsKey(rr.getBeaconIdentifier()))
            {
                lastProximity = this.lastResults.get(rr.getBeaconIdentifier()).getProximity();
            }
            else
            {
                lastProximity = BeaconProximity.UNKNOWN;
            }

            double distance = rr.getDistance();

            BeaconProximity proximity = BeaconProximity.UNKNOWN;

            if (distance == -1)
            { proximity = BeaconProximity.UNKNOWN; }
            else if (distance < immediateThreshold)
            { proximity = BeaconProximity.IMMEDIATE; }
            else if (distance < nearThreshold)
            {
                // the near threshold is in effect
                if (lastProximity == BeaconProximity.IMMEDIATE
                    && distance < immediateThreshold + immediateHysteresis)
                {
                    // the hysteresis keeps the beacon immediate
                    proximity = BeaconProximity.IMMEDIATE;
                }
                else
                {
                    // a beacon within the near threshold but outside of the immediate hysteresis
                    // range becomes near
                    proximity = BeaconProximity.NEAR;
                }
            }
            // beyond the near threshold, a beacon that was near stays near within the hysteresis
            else if (lastProximity == BeaconProximity.NEAR
                && distance < nearThreshold + nearHysteresis)
            { proximity = BeaconProximity.NEAR; }
            else
            { proximity = BeaconProximity.FAR; }

            rr.proximity = proximity;

            processedResults.add(rr);
            // Only identifiers in this batch, synthetic ones included, are remembered for the next
            // batch.
            newLastResults.put(rr.getBeaconIdentifier(), rr);
        }

        this.lastResults = newLastResults;

        // A copy, as a listener may stop listening from its callback.
        for (GetDataListener<List<MovinScanResult>> listener : new ArrayList<>(this.listeners))
        { listener.onGetData(processedResults, null); }
    }
}

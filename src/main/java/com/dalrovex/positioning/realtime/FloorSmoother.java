/*
 * Smooths the floor of each position from a wrapped positioner by a majority vote over the last
 * five floors, and passes every event from that source on to its own listeners. It registers
 * itself on the source when constructed, and starting or stopping it starts or stops the source.
 * Positions therefore flow from the source through updatedPosition to this positioner's listeners.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;

public class FloorSmoother extends MovinPositioner implements MovinPositioningListener {
    private MovinPositioner source;
    private float[] recentFloors;
    private int index = 0;

    public FloorSmoother(MovinPositioner source) {
        this.source = source;
        // NaN marks an unfilled slot; findMostFrequentValue gives NaN a count of zero, so empty
        // slots cannot outvote real floors.
        recentFloors = new float[5];
        for (int i = 0; i < recentFloors.length; i++) {
            recentFloors[i] = Float.NaN;
        }
        source.addPositioningListener(this);
    }

    @Override
    public void onStart() {
        source.start();
    }

    @Override
    public void onStop() {
        source.stop();
    }

    @Override
    public void updatedPosition(FloorPosition fpos) {
        recentFloors[index] = fpos.floor;
        index = (index + 1) % recentFloors.length;
        // The vote result overwrites the floor in the received object itself, and that same object
        // is passed on. After the increment, index points at the oldest slot, which the tie-break
        // in findMostFrequentValue relies on.
        fpos.floor = findMostFrequentValue(recentFloors, index);
        callUpdatePositionEventListeners(fpos);
    }

    public static float findMostFrequentValue(float[] values, int offset) {
        int[] frequencies = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            frequencies[i] = 0;
            for (int j = 0; j < values.length; j++) {
                // Each value also matches itself, so every non-NaN entry counts at least 1, and
                // floors closer than 0.0001 count as equal.
                if (!Float.isNaN(values[i]) && !Float.isNaN(values[j])
                        && Math.abs(values[i] - values[j]) < 0.0001) {
                    frequencies[i]++;
                }
            }
        }

        int maxFrequency = 0;
        int maxFrequencyIndex = 0;
        for (int i = 0; i < values.length; i++) {
            int n = (offset + i) % values.length;
            // The scan runs from offset (the oldest slot) to the newest, and >= lets later slots
            // win ties, so a tie goes to the newest floor. For values {1,1,2,2,NaN} with offset 4,
            // both 1s and both 2s count 2, and slot 3 (a 2, written last) is returned.
            if (frequencies[n] >= maxFrequency) {
                maxFrequency = frequencies[n];
                maxFrequencyIndex = n;
            }
        }
        return values[maxFrequencyIndex];
    }

    @Override
    public void unknownLocation() {
        callUnknownLocationEventListeners();
    }

    @Override
    public void initializedPositioningEngine(boolean success, Exception exception) {
        callInitializedEventListeners(success, exception);
    }
}

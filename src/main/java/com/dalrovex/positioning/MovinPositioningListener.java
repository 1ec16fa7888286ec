/*
 * Receives positioning results: a floor position, an unknown location, or whether the engine
 * initialized.
 */
package com.dalrovex.positioning;

import com.dalrovex.maps.FloorPosition;

public interface MovinPositioningListener {
    void updatedPosition(FloorPosition position);

    void unknownLocation();

    void initializedPositioningEngine(boolean success, Exception e);
}

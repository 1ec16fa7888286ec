/*
 * Pairs a floor position with the time it was queued for analytics upload.
 */
package com.dalrovex.analytics;

import com.dalrovex.maps.FloorPosition;

final class TimedPosition{
    FloorPosition position;
    long timestamp;

    public TimedPosition(FloorPosition position, long timestamp) {
        this.position = position;
        this.timestamp = timestamp;
    }
}

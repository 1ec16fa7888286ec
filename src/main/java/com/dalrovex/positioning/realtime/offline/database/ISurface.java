/*
 * A value field sampled at (x, y) that also reports a size in bytes.
 */
package com.dalrovex.positioning.realtime.offline.database;

public interface ISurface {
    double valueAt(double x, double y);

    int byteSize();
}

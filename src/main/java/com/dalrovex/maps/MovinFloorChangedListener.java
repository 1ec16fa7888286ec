/*
 * Callback passing a tile provider together with a floor number.
 */
package com.dalrovex.maps;

public interface MovinFloorChangedListener {
    void floorChanged(MovinTileProvider tileProvider, double floor);
}

package com.dalrovex.maps;

import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves map tiles for one layer and style at the current floor. While following is on, it is
 * registered with the positioning engine so the user's floor changes move the map.
 */
public class MovinTileProvider implements MovinPositioningListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinTileProvider.class);

    private MovinMapStyle style;
    private MovinMapLayer layer;
    private boolean followFloor;
    private List<MovinFloorChangedListener> floorChangedListeners;
    private double floor;
    private MovinTileCache tileCache;

    public MovinTileProvider(MovinMapLayer layer, MovinMapStyle style) {
        this.style = style;
        this.layer = layer;
        floorChangedListeners = new ArrayList<>();
        tileCache = MovinTileCache.getTileCache(style, layer);

        // The starting floor is 0 when the map's range includes it, otherwise the floor nearest to
        // 0. For example, floors 2..5 start at 2, -3..-1 start at -1, and -1..4 start at 0.
        double maxFloor = (double) style.getTileManifest().getMap().getHighestFloorNumber();
        double minFloor = (double) style.getTileManifest().getMap().getLowestFloorNumber();
        if(minFloor <= 0 && maxFloor >= 0){
            this.floor = 0;
        } else {
            if(minFloor > 0){
                this.floor = minFloor;
            } else {
                this.floor = maxFloor;
            }
        }
    }

    public MovinMapStyle getStyle() {
        return style;
    }

    public MovinMapLayer getLayer() {
        return layer;
    }

    public double getFloor() {
        return floor;
    }

    /**
     * Set the current floor. This stops following the user's floor.
     * @param floor The floor level to load
     */
    public void setFloor(double floor) {
        // Exact double comparison. Setting the same floor again returns early, so following stays
        // on and listeners are not notified.
        if(floor == this.floor) {
            return;
        }
        // Following stops before the floor changes, so a later position update cannot overwrite
        // the floor set here.
        setFollowFloor(false);
        this.floor = floor;
        notifyFloorChanged();
    }

    public boolean getFollowFloor() {
        return followFloor;
    }


    /**
     * Switch if the map should follow the floor that the user is currently located at. If this property is set to true, the map will also follow floor changes when the user changes floors
     * @param followFloor <code>true</code> if the map should follow the user
     */
    public void setFollowFloor(boolean followFloor) {
        if(followFloor == this.followFloor) {
            return;
        }

        // If the engine cannot be obtained, this is only logged and the flag stays, so a later
        // call tries again.
        MovinPositioningEngine positioningEngine = null;
        try {
            positioningEngine = this.style.getTileManifest().getMap().getPositioningEngine();
        } catch (Exception e){
            logger.debug("Cannot get positioning engine to follow or unfollow floor: {}", e.getLocalizedMessage());
        }

        if(positioningEngine != null && followFloor) {
            positioningEngine.addPositioningListener(this);
        } else if (positioningEngine != null){
            positioningEngine.removePositioningListener(this);
        }

        if (positioningEngine != null) {
            this.followFloor = followFloor;
        }
    }

    public void addFloorChangedListener(MovinFloorChangedListener listener) {
        if(listener != null) {
            this.floorChangedListeners.add(listener);
            // A new listener immediately receives the current floor.
            listener.floorChanged(this, floor);
        }
    }
    public void removeFloorChangedListener(MovinFloorChangedListener listener) {
        if(listener != null) {
            this.floorChangedListeners.remove(listener);
        }
    }

    public void getTile(int x, int y, int zoom, GetDataListener<byte[]> listener) {
        // The floor is read when this is called, so the tile is for the floor that is current at
        // request time.
        tileCache.getTile(x, y, zoom, floor, listener);
    }

    private void notifyFloorChanged() {
        for (MovinFloorChangedListener listener : floorChangedListeners) {
            listener.floorChanged(this, floor);
        }
    }

    @Override
    public void initializedPositioningEngine(boolean s, Exception e) {
    }

    @Override
    public void unknownLocation() {
    }

    @Override
    public void updatedPosition(FloorPosition floorPosition) {
        if(floor == floorPosition.floor) {
            return;
        }

        floor = floorPosition.floor;
        notifyFloorChanged();
    }
}

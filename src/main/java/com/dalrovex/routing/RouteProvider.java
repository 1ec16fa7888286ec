package com.dalrovex.routing;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;

import java.util.List;

/**
 * Finds a route through a list of waypoints, with instructions of the given types.
 */
abstract class RouteProvider {
    abstract void findRoute(List<FloorPosition> waypoints,
                            List<String> instructionTypes,
                            boolean useAccessibleRoute,
                            Object tag,
                            GetDataListener<MovinRoute> callback);
}

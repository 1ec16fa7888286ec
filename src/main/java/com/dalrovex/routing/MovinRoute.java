package com.dalrovex.routing;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.utils.MutablePair;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The MovinRoute object holds a calculated route. The route is represented by a series of
 * {@link FloorPosition}s, together with its distance and instructions.
 *
 */
public class MovinRoute {

    private static final Logger logger = LoggerFactory.getLogger(MovinRoute.class);

    /**
     * Package-visible so that route providers can set it. getTag returns it unchanged.
     */
    Object tag;
    
    private List<FloorPosition> path;
    
    private double distance;
    
    private List<MovinRouteInstruction> instructions;

    /**
     * Requires a "route" array and "meta.distance", and throws JSONException if either is missing.
     * Instructions stay null with this constructor.
     */
    MovinRoute(JSONObject routeData) throws JSONException {
        path = new ArrayList<FloorPosition>();

        JSONArray routeJson = routeData.getJSONArray("route");

        for(int i = 0; i < routeJson.length(); i++) {
            JSONObject object = routeJson.getJSONObject(i);
            FloorPosition currentNode = FloorPosition.fromJson(object);
            path.add(currentNode);
        }
        JSONObject meta = routeData.getJSONObject("meta");
        distance = meta.getDouble("distance");
    }

    MovinRoute(List<FloorPosition> path, double distance, List<MovinRouteInstruction> instructions) {
        this.path = path;
        this.distance = distance;
        this.instructions = instructions;
    }

    /**
     * @return The list of {@code FloorPosition}s along the calculated route.
     */
    public List<FloorPosition> getPath() {
        return this.path;
    }

    /**
     * @return A list of {@link MovinRouteInstruction}s describing steps along the route.
     */
    public List<MovinRouteInstruction> getInstructions() {
        return this.instructions;
    }

    public double getDistance() {
        return this.distance;
    }

    public Object getTag() {
		return tag;
	}

    /**
     * Snaps the location to the nearest point on the route, if one lies within the tolerance.
     * @param location the current location.
     * @param tolerance the tolerance to snap to.
     * @return The snapped position and the index of the start of the segment it lies on,
     *         or the given location and null if it can't be snapped
     */
    public MutablePair<FloorPosition, Integer> snapToRoute(FloorPosition location, double tolerance) {
        FloorPosition previousNodePosition = null;
        GeoLatLng bestPosition = null;
        double bestD2 = 0;
        int i = 0;
        int lastValidIndex = 0;
        // The tolerance is scaled by 1/100000 and squared so it can be compared with squared
        // coordinate distances without a square root. A tolerance of 5 becomes 5e-5, then 2.5e-9.
        double d2Tolerance = tolerance / 100000.0;
        d2Tolerance *= d2Tolerance;
        for (FloorPosition nodePosition : this.path) {
            // Only segments with both ends on the location's floor are considered. The first node
            // only seeds previousNodePosition.
            if (previousNodePosition != null && previousNodePosition.floor == location.floor && nodePosition.floor == location.floor) {
                double Ax = location.position.lng - previousNodePosition.position.lng;
                double Ay = location.position.lat - previousNodePosition.position.lat;
                double Bx = nodePosition.position.lng - previousNodePosition.position.lng;
                double By = nodePosition.position.lat - previousNodePosition.position.lat;
                double dotProduct = Ax * Bx + Ay * By;
                // Projection of the location onto the segment, clamped to [0, 1] so the point
                // stays between the two nodes. Duplicate consecutive nodes give 0/0 = NaN, which
                // fails every comparison, so such a segment never wins.
                double s = dotProduct / (Bx * Bx + By * By);
                if (s < 0) {
                    s = 0;
                } else if (s > 1) {
                    s = 1;
                }
                // Lng and lat are treated as planar x and y.
                GeoLatLng nearestPointOnSegment = new GeoLatLng(previousNodePosition.position.lat + s * By, previousNodePosition.position.lng + s * Bx);
                double[] d2 = {nearestPointOnSegment.lat - location.position.lat, nearestPointOnSegment.lng - location.position.lng};
                double d2Sum = d2[0] * d2[0] + d2[1] * d2[1];
                if (d2Sum < d2Tolerance) {
                    if (bestPosition == null || d2Sum < bestD2) {
                        bestPosition = nearestPointOnSegment;
                        bestD2 = d2Sum;
                        // i - 1 is the index of the segment's start node in path.
                        lastValidIndex = i - 1;
                    }
                }
            }
            previousNodePosition = nodePosition;
            i++;
        }

        if (bestPosition == null) {
            // A null index means no segment lay within tolerance, and the location is returned
            // unchanged.
            return new MutablePair<FloorPosition, Integer>(location, null);
        }

        FloorPosition position = new FloorPosition(location.floor, bestPosition);

        return new MutablePair<FloorPosition, Integer>(position, lastValidIndex);
    }
}

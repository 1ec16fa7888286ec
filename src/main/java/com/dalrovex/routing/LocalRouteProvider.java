/*
 * Computes indoor routes on the device from downloaded navigation nodes.
 * downloadNavigationDatasets fetches map data and then the navigation nodes that findRoute
 * searches over. findRoute searches each consecutive pair of waypoints separately, joins the
 * segment paths and distances into one route, and passes it through RouteInstructionBuilder before
 * calling back. Steps are ranked by a weighted cost from getModifiedCost, where stairs, elevators
 * and entities with weight properties change a step's price, while the reported distance stays the
 * plain geometric length.
 */
package com.dalrovex.routing;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.routing.encapsulators.NavigationDefaultEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationElevatorEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationOverrideEncapsulator;
import com.dalrovex.routing.encapsulators.NavigationStairsEncapsulator;
import com.dalrovex.utils.AsyncQueue;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONObject;

class LocalRouteProvider extends RouteProvider {
    private static final Logger logger = LoggerFactory.getLogger(LocalRouteProvider.class);
    MovinMap map;
    private RouteInstructionBuilder instructionBuilder;

    public LocalRouteProvider(MovinMap map) {
        this.map = map;

        this.instructionBuilder = new RouteInstructionBuilder(map);
    }

    /**
     * Makes sure the map data and then the navigation nodes are downloaded.
     */
    void downloadNavigationDatasets(SuccessListener listener) {
        // MapDataListener requests the nodes only after map data succeeds; a failed map data
        // download goes straight to listener.
        map.downloadMapData(new MapDataListener(this, listener));
    }

    @Override
    final void findRoute(final List<FloorPosition> waypoints,
                         final List<String> instructionTypes,
                         final boolean useAccessibleRoute,
                         final Object tag,
                         final GetDataListener<MovinRoute> callback) {

        // The work runs inside the scheduled task, so findRoute returns at once and callback is
        // invoked from that task.
        AsyncQueue.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                List<FloorPosition> allCoordinates = new ArrayList<>();
                double totalDistance = 0;

                // With fewer than two waypoints the loop never runs and the callback receives an
                // empty path with distance 0.
                for (int i = 1; i < waypoints.size(); i++) {
                    FloorPosition origin = waypoints.get(i - 1);
                    FloorPosition destination = waypoints.get(i);

                    // The search compares nodes by reference, so a segment ends only when this
                    // exact destination node object is popped.
                    MovinNavigationNode originalOriginNode = map.getNearestNavigationNode(origin);
                    MovinNavigationNode originalDestinationNode = map.getNearestNavigationNode(destination);

                    MovinRoute route;

                    {
                        List<FloorPosition> path = new ArrayList<>();
                        double cost = 0;

                        // Lowest heuristic first: the edge with the smallest weighted cost so far
                        // plus straight-line distance to the destination is expanded next.
                        PriorityQueue<NavigationEdge> edges = new PriorityQueue<>(1, new Comparator<NavigationEdge>() {
                            @Override
                            public int compare(NavigationEdge lhs, NavigationEdge rhs) {
                                if (lhs.getHeuristic() == rhs.getHeuristic())
                                    return 0;
                                if (lhs.getHeuristic() > rhs.getHeuristic())
                                    return 1;
                                else
                                    return -1;
                            }
                        });
                        // Seed edge with no predecessor and zero distance, heuristic and cost; if
                        // both waypoints snap to the same node, the path is that single position.
                        edges.add(new NavigationEdge(originalOriginNode, null, 0, 0, 0));

                        HashSet<String> visitedEdges = new HashSet<>();

                        NavigationEdge edge = null;
                        while (edges.isEmpty() == false) {
                            edge = edges.remove();

                            if (edge.getNode() == originalDestinationNode) {
                                // Found the path

                                cost = edge.getDistance();
                                // Follows previous links back to the seed, inserting at the front
                                // so the path runs origin to destination; cost takes the geometric
                                // distance, not the weighted cost.
                                while (edge != null) {
                                    path.add(0, edge.getNode().getPosition());
                                    edge = edge.getPrevious();
                                }

                                break;
                            }

                            // Nodes are marked when expanded, not when queued, so a node can sit
                            // in the queue several times through different predecessors.
                            visitedEdges.add(edge.getNode().getId());

                            int numberAdded = 0;
                            int numberSkipped = 0;

                            for (MovinNavigationNode neighbour : edge.getNode().getNeighbors()) {
                                if (visitedEdges.contains(neighbour.getId())) {
                                    numberSkipped++;
                                    continue;
                                }

                                // This step's plain length adds to the reported distance, while
                                // getModifiedCost turns it into the weighted cost that orders the
                                // queue.
                                double newDistance = edge.getNode().getPosition().position.distanceToPoint(neighbour.getPosition().position);

                                double newCost = edge.getCost() + getModifiedCost(newDistance, edge.getNode(), neighbour, useAccessibleRoute);

                                double newHeuristic = newCost
                                        + neighbour.getPosition().position.distanceToPoint(originalDestinationNode.getPosition().position);

                                edges.add(new NavigationEdge(neighbour, edge, edge.getDistance() + newDistance, newHeuristic, newCost));

                                numberAdded++;
                            }

                            logger.verbose("Added {} nodes, skipped {}", numberAdded, numberSkipped);
                        }

                        // If the queue empties first, path stays empty and cost 0, so this segment
                        // adds nothing.
                        route = new MovinRoute(path, cost, new ArrayList<MovinRouteInstruction>());
                    }

                    // From the second segment on, the first point repeats the previous segment's
                    // last point, both being the node nearest the shared waypoint, so it is
                    // dropped.
                    if (i != 1 && !route.getPath().isEmpty())
                        route.getPath().remove(0);

                    allCoordinates.addAll(route.getPath());
                    totalDistance += route.getDistance();
                }

                // Instructions are built only over the merged path, so a destination instruction
                // appears at the final point, not at intermediate waypoints.
                MovinRoute returnedRoute = new MovinRoute(allCoordinates, totalDistance, new ArrayList<MovinRouteInstruction>());
                returnedRoute.tag = tag;

                callback.onGetData(instructionBuilder.buildInstructions(returnedRoute, instructionTypes), null);
            }
        });

    }

    /**
     * Folds the encapsulators of the from node, then the to node, through getHeaviest against the
     * current choice, starting from a default one; only the winner's cost modifier is applied to
     * baseCost, so weights at both ends are not combined.
     */
    private double getModifiedCost(double baseCost, MovinNavigationNode fromNode, MovinNavigationNode toNode, boolean useAccessibleRoute) {
        NavigationEncapsulator heaviestEncapsulator = new NavigationDefaultEncapsulator(useAccessibleRoute);

        List<NavigationEncapsulator> fromEncapsulators = getEncapsulators(fromNode, useAccessibleRoute);
        List<NavigationEncapsulator> toEncapsulators = getEncapsulators(toNode, useAccessibleRoute);

        for (NavigationEncapsulator encapsulator : fromEncapsulators) {
            heaviestEncapsulator = heaviestEncapsulator.getHeaviest(encapsulator, fromNode, toNode);
        }

        for (NavigationEncapsulator encapsulator : toEncapsulators) {
            heaviestEncapsulator = heaviestEncapsulator.getHeaviest(encapsulator, fromNode, toNode);
        }


        return heaviestEncapsulator.getCostModifier(fromNode, toNode).modifyCost(baseCost);
    }

    /**
     * Stairs and elevators at the node get their own encapsulator; an entity whose subtype defines
     * baseNavigationWeight or navigationWeightFactor gets an override wrapped around that
     * encapsulator, or around null for other types. Other entities add nothing.
     */
    private List<NavigationEncapsulator> getEncapsulators(MovinNavigationNode node, boolean useAccessibleRoute) {
        List<MovinEntity> entitiesAtNode = this.map.getEntitiesInShape(node.getPosition().position, node.getPosition().floor);
        List<NavigationEncapsulator> encapsulators = new ArrayList<>();
        for (MovinEntity e : entitiesAtNode) {
            NavigationEncapsulator encapsulator = null;
            if (e.getSubType().getBaseType().equalsIgnoreCase("Stairs")) {
                encapsulator = new NavigationStairsEncapsulator(useAccessibleRoute);
            }
            if (e.getSubType().getBaseType().equalsIgnoreCase("Elevator")) {
                encapsulator = new NavigationElevatorEncapsulator(useAccessibleRoute);
            }

            Double baseCost = null;
            Double costFactor = null;

            JSONObject properties = e.getSubType().getProperties();
            // A missing weight stays null and reaches the override as null.
            if (properties.has("baseNavigationWeight")) {
                baseCost = properties.optDouble("baseNavigationWeight");
            }
            if (properties.has("navigationWeightFactor")) {
                costFactor = properties.optDouble("navigationWeightFactor");
            }

            // On accessible routes, configured weights are ignored for stairs, which keep their
            // plain stairs encapsulator.
            if (useAccessibleRoute && (encapsulator instanceof NavigationStairsEncapsulator))  {
                // do not encapsulate stairs with weight
            } else if (baseCost != null || costFactor != null) {
                encapsulator = new NavigationOverrideEncapsulator(encapsulator, baseCost, costFactor);
            }

            if (encapsulator != null) {
                encapsulators.add(encapsulator);
            }
        }

        return encapsulators;
    }

    /**
     * Runs the map data and node downloads in sequence and reports the final outcome to the
     * wrapped listener.
     */
    private static final class MapDataListener implements SuccessListener {
        final LocalRouteProvider provider;
        final SuccessListener listener;

        MapDataListener(LocalRouteProvider routeProvider, SuccessListener successListener) {
            this.provider = routeProvider;
            listener = successListener;
        }

        @Override
        public final void onResult(boolean success, Exception exception) {
            if (!success) {
                this.listener.onResult(false, exception);
                return;
            }

            this.provider.map.downloadNavigationNodes(new SuccessListener() {
                @Override
                public final void onResult(boolean nodesSuccess, Exception nodesException) {
                    MapDataListener.this.listener.onResult(nodesSuccess, nodesException);
                }
            });
        }
    }
}

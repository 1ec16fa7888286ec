/*
 * Derives route instructions from the map entities under each path point. getTransportEntity
 * classifies a point as stairs, elevator, no transport, or missing before the start or past the
 * end, and three checks compare that class for a point and its neighbours: one announces walking
 * to a floor changer, one announces the floor reached by stairs or elevator, one names the
 * destination at the final point. Each check runs only when its instruction type was requested,
 * and every instruction records its path index.
 */
package com.dalrovex.routing;

import com.dalrovex.i18n.MovinTranslatableString;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinFloor;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.MutablePair;

import java.util.ArrayList;
import java.util.List;

final class RouteInstructionBuilder {
    private MovinMap map;

    public RouteInstructionBuilder(MovinMap _map) {
        this.map = _map;
    }

    /**
     * Checks run per point in a fixed order, floor changer then floor then destination, so
     * instructions come out sorted by path index. The result is a new route with the same path,
     * distance and tag; instructions already on the input route are not carried over.
     */
    public final MovinRoute buildInstructions(MovinRoute route, List<String> instructionTypes) {
        List<MovinRouteInstruction> instructions = new ArrayList<>();

        for (int i = 0; i < route.getPath().size(); i++) {
            addFloorChangerInstruction(route, i, instructionTypes, instructions);
            addFloorInstruction(route, i, instructionTypes, instructions);
            addDestinationInstruction(route, i, instructionTypes, instructions);
        }

        MovinRoute returnedRoute = new MovinRoute(route.getPath(), route.getDistance(), instructions);
        returnedRoute.tag = route.getTag();

        return returnedRoute;
    }

    /**
     * Fires at the first point of a transport run, where the previous point has none. At index 0
     * the previous type is -1, not 0, so the path start never qualifies.
     */
    private void addFloorChangerInstruction(MovinRoute route, int i,
                                    List<String> instructionTypes,
                                    List<MovinRouteInstruction> instructions) {

        if (!instructionTypes.contains(MovinRouteInstruction.MovinRouteInstructionFeatureToFloorChanger)) {
            return;
        }

        FloorPosition pos = route.getPath().get(i);
        FloorPosition nextPos = i == route.getPath().size() - 1 ? null : route.getPath().get(i + 1);
        FloorPosition prevPos = i == 0 ? null : route.getPath().get(i - 1);

        MutablePair<Integer, MovinEntity> transport = getTransportEntity(pos);
        MovinEntity instructionTransport = transport.second;
        int instructionTransportType = transport.first;
        int prevTransportType = getTransportEntity(prevPos).first;

        boolean beginsWithTransport = prevTransportType == 0 && instructionTransportType > 0;

        if (!beginsWithTransport) {
            return;
        }

        // Look ahead: the same transport has to last until the floor changes
        boolean reachesNextTransport = true;

        // The run must keep the same transport type until a point lies on another floor than pos;
        // reaching the end or a different type first cancels the instruction, so stairs crossed
        // without a floor change are not announced. With types 0,1,1,1 and floors 0,0,0,1, at i=1
        // the scan passes indices 1 and 2 and breaks at index 3 on floor 1, keeping the
        // instruction.
        for(int ii = i; ; ii++) {
            if (ii >= route.getPath().size()) {
                reachesNextTransport = false;
                break;
            }

            int beginTransportType = getTransportEntity(route.getPath().get(ii)).first;
            if (!(beginTransportType == instructionTransportType)) {
                reachesNextTransport = false;
                break;
            }

            if (pos.floor != route.getPath().get(ii).floor) {
                break;
            }
        }

        if (!reachesNextTransport) {
            return;
        }

        // The translatableName property wins; the plain entity name is the fallback.
        String name = instructionTransport.getProperties().optString("translatableName", null);
        if (name == null)
            name = instructionTransport.getName();

        List<Object> arguments = new ArrayList<>();
        arguments.add(new MovinTranslatableString(name, null));

        MovinTranslatableString value = MovinTranslatableString.getString("ROUTING_GO_TO_%1", arguments);

        MovinRouteInstruction instruction =
                new MovinRouteInstruction(MovinRouteInstruction.MovinRouteInstructionFeatureToFloorChanger,
                        MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo,
                        i, value);

        instructions.add(instruction);

    }

    /**
     * Fires at the last transport point of a run: this point and the previous one have transport,
     * the next has none. At the final index the next type is -1, so a path ending on stairs or in
     * an elevator gets no floor instruction.
     */
    private void addFloorInstruction(MovinRoute route, int i,
                                            List<String> instructionTypes,
                                            List<MovinRouteInstruction> instructions) {
        if (!instructionTypes.contains(MovinRouteInstruction.MovinRouteInstructionFeatureFloors)) {
            return;
        }

        FloorPosition pos = route.getPath().get(i);
        FloorPosition nextPos = i == route.getPath().size() - 1 ? null : route.getPath().get(i + 1);
        FloorPosition prevPos = i == 0 ? null : route.getPath().get(i - 1);

        int instructionTransportType = getTransportEntity(pos).first;
        int nextTransportType = getTransportEntity(nextPos).first;
        int prevTransportType = getTransportEntity(prevPos).first;

        if (!(instructionTransportType > 0 && prevTransportType > 0 && nextTransportType == 0)) {
            return;
        }

        double checkFloor = pos.floor;
        // Takes the floor of the nearest earlier point without transport, or index 0's floor if
        // all earlier points are transport. With types 0,1,1,0 and floors 0,0,1,1, at i=2 the walk
        // stops at index 0, checkFloor is 0, and 0 < 1 gives stairs up.
        for (int ii = i - 1; ii >= 0; ii--) {
            int transportType = getTransportEntity(route.getPath().get(ii)).first;
            checkFloor = route.getPath().get(ii).floor;
            if (transportType == 0)
                break;
        }

        MovinFloor floor = this.map.getFloor(pos.floor);

        Object floorName = null;

        // Without an abbreviated name the floor number is shown; otherwise the articled name is
        // used.
        if (floor.getAbbreviatedName() == null) {
            floorName = Float.toString(pos.floor);
        } else {
            floorName = new MovinTranslatableString(floor.getArticledName(), null);
        }

        List<Object> arguments = new ArrayList<>();
        arguments.add(floorName);

        MovinTranslatableString value = new MovinTranslatableString((instructionTransportType == 1 ? "ROUTING_STAIRS_TO_%1" : "ROUTING_ELEVATOR_TO_%1"), arguments);

        // Equal floors count as not going up, so the indicator then reads down.
        boolean goingUp = checkFloor < pos.floor;

        MovinRouteInstructionIndicator indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorNone;

        if (instructionTransportType == 1 && goingUp) {
            indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsUp;
        } else if (instructionTransportType == 1) {
            indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsDown;
        } else if (instructionTransportType == 2 && goingUp) {
            indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorUp;
        } else if (instructionTransportType == 2) {
            indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorDown;
        }

        MovinRouteInstruction instruction =
                new MovinRouteInstruction(MovinRouteInstruction.MovinRouteInstructionFeatureFloors, indicator, i, value);

        instructions.add(instruction);

    }

    /**
     * Fires only at the last path point. Four passes over the entities there each take the first
     * match: a Room or Hall with translatableName, any entity with translatableName, a named Room
     * or Hall, then any named entity.
     */
    private void addDestinationInstruction(MovinRoute route, int i,
                                     List<String> instructionTypes,
                                     List<MovinRouteInstruction> instructions) {

        if (!instructionTypes.contains(MovinRouteInstruction.MovinRouteInstructionFeatureToDestinationRoom)) {
            return;
        }

        FloorPosition pos = route.getPath().get(i);
        FloorPosition nextPos = i == route.getPath().size() - 1 ? null : route.getPath().get(i + 1);
        FloorPosition prevPos = i == 0 ? null : route.getPath().get(i - 1);

        int instructionTransportType = getTransportEntity(pos).first;
        int nextTransportType = getTransportEntity(nextPos).first;
        int prevTransportType = getTransportEntity(prevPos).first;

        boolean isLastInCurrentSetOfCoordinates = nextPos == null;
        if (!isLastInCurrentSetOfCoordinates) {
            return;
        }

        List<MovinEntity> entitiesAtPosition = this.map.getEntitiesInShape(pos.position, pos.floor);

        MovinEntity entity = null;

        for (MovinEntity e : entitiesAtPosition) {
            if (e.getProperties().optString("translatableName", null) != null
                    && (e.getSubType().getBaseType().equalsIgnoreCase("Room")
                    || e.getSubType().getBaseType().equalsIgnoreCase("Hall"))) {
                entity = e;
                break;
            }
        }

        if (entity == null) {
            // Didn't find a translatable room or hall
            // Get one with any translatable name

            for (MovinEntity e : entitiesAtPosition) {
                if (e.getProperties().optString("translatableName", null) != null) {
                    entity = e;
                    break;
                }
            }
        }

        if (entity == null) {
            // Didn't find a translatable entity
            // Get a room or hall with any name

            for (MovinEntity e : entitiesAtPosition) {
                if (e.getName() != null
                        && (e.getSubType().getBaseType().equalsIgnoreCase("Room")
                        || e.getSubType().getBaseType().equalsIgnoreCase("Hall"))) {
                    entity = e;
                    break;
                }
            }
        }

        if (entity == null) {
            // Didn't find a named room or hall
            // Get any entity with a name
            for (MovinEntity e : entitiesAtPosition) {
                if (e.getName() != null) {
                    entity = e;
                    break;
                }
            }
        }

        // If nothing matched, name stays null and the instruction is still added.
        String name = null;
        if (entity != null) {
            name = entity.getProperties().optString("translatableName", null);
            if (name == null) {
                name = entity.getName();
            }
        }

        List<Object> arguments = new ArrayList<>();
        arguments.add(new MovinTranslatableString(name, null));

        MovinTranslatableString value = new MovinTranslatableString("ROUTING_GO_TO_DESTINATION_%1", arguments);

        MovinRouteInstruction instruction =
                new MovinRouteInstruction(MovinRouteInstruction.MovinRouteInstructionFeatureToDestinationRoom,
                        MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo,
                        i, value);

        instructions.add(instruction);
    }

    /**
     * Returns the first stairs (1) or elevator (2) entity at the point, in the map's order, or 0
     * for neither. A null position, used for neighbours beyond either end of the path, gives -1,
     * which callers treat differently from 0.
     */
    private MutablePair<Integer, MovinEntity> getTransportEntity(FloorPosition pos) {

        if (pos == null) {
            return new MutablePair<>(-1, null);
        }

        List<MovinEntity> entitiesAtPosition = this.map.getEntitiesInShape(pos.position, pos.floor);

        for (MovinEntity e : entitiesAtPosition) {
            if (e.getSubType().getBaseType().equalsIgnoreCase("Stairs")) {
                return new MutablePair<>(1, e);
            }

            if (e.getSubType().getBaseType().equalsIgnoreCase("Elevator")) {
                return new MutablePair<>(2, e);
            }
        }

        return new MutablePair<>(0, null);
    }
}

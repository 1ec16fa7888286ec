/*
 * The indicator of a route instruction: none, go to, or up or down by elevator or by stairs.
 */
package com.dalrovex.routing;

public enum MovinRouteInstructionIndicator {
    MovinRouteInstructionIndicatorNone,
    MovinRouteInstructionIndicatorGoTo,
    MovinRouteInstructionIndicatorElevatorUp,
    MovinRouteInstructionIndicatorElevatorDown,
    MovinRouteInstructionIndicatorStairsUp,
    MovinRouteInstructionIndicatorStairsDown
}

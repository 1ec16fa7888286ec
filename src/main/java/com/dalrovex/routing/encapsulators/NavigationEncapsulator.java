package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * The cost rule of what a step between two navigation nodes passes through.
 */
public abstract class NavigationEncapsulator {
    protected final boolean useAccessibleRoute;

    protected NavigationEncapsulator(boolean useAccessibleRoute) {
        this.useAccessibleRoute = useAccessibleRoute;
    }

    public abstract NavigationCostModifier getCostModifier(MovinNavigationNode from, MovinNavigationNode to);

    /**
     * Whichever of the two makes this step dearer; this one on a tie.
     */
    public NavigationEncapsulator getHeaviest(NavigationEncapsulator other, MovinNavigationNode from, MovinNavigationNode to) {
        double mine = getCostModifier(from, to).modifyCost(1);
        double theirs = other.getCostModifier(from, to).modifyCost(1);
        return theirs > mine ? other : this;
    }

    protected static boolean changesFloor(MovinNavigationNode from, MovinNavigationNode to) {
        return from.getPosition().floor != to.getPosition().floor;
    }
}

package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * Taking the stairs to another floor costs a little more than its length; on an accessible route
 * it is all but barred.
 */
public class NavigationStairsEncapsulator extends NavigationEncapsulator {
    static final double FLOOR_CHANGE_COST = 5;
    static final double INACCESSIBLE_COST = 1000000;

    public NavigationStairsEncapsulator(boolean useAccessibleRoute) {
        super(useAccessibleRoute);
    }

    @Override
    public NavigationCostModifier getCostModifier(MovinNavigationNode from, MovinNavigationNode to) {
        if (!changesFloor(from, to)) {
            return new NavigationCostModifier(0, 1);
        }
        return new NavigationCostModifier(useAccessibleRoute ? INACCESSIBLE_COST : FLOOR_CHANGE_COST, 1);
    }
}

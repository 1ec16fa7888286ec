/*
 * Wraps another rule and overrides its base cost and factor one field at a time. A non-null
 * override wins, and a null keeps the value the inner rule computed for the same step.
 */
package com.dalrovex.routing.encapsulators;

import com.dalrovex.maps.MovinNavigationNode;
import com.dalrovex.routing.NavigationCostModifier;

/**
 * A subtype's own base cost and cost factor; where it gives none, the inner rule's (or the
 * default's) applies.
 */
public class NavigationOverrideEncapsulator extends NavigationEncapsulator {
    private final NavigationEncapsulator inner;
    private final Double baseCost;
    private final Double costFactor;

    public NavigationOverrideEncapsulator(NavigationEncapsulator inner, Double baseCost, Double costFactor) {
        // With no inner rule, the route counts as not accessible, which matches the default rule
        // built on the next line.
        super(inner != null && inner.useAccessibleRoute);
        this.inner = inner != null ? inner : new NavigationDefaultEncapsulator(false);
        this.baseCost = baseCost;
        this.costFactor = costFactor;
    }

    @Override
    public NavigationCostModifier getCostModifier(MovinNavigationNode from, MovinNavigationNode to) {
        NavigationCostModifier modifier = inner.getCostModifier(from, to);
        // For example, an inner stairs rule giving (5, 1) with a null baseCost and a costFactor of
        // 2 yields (5, 2).
        return new NavigationCostModifier(baseCost != null ? baseCost : modifier.baseCost,
                costFactor != null ? costFactor : modifier.costFactor);
    }
}

package com.melnevo.core.analysis.trigger.configuration;

/**
 * The resource cost of executing a trigger.
 */
public enum ETriggerCost {

    /**
     * The numbers give the relative weight of a trigger, so one EXPENSIVE trigger weighs as much
     * as three NORMAL or fifteen CHEAP ones.
     */
    CHEAP(1),
    NORMAL(5),
    EXPENSIVE(15);

    private final int cost;

    ETriggerCost(int cost) {
        this.cost = cost;
    }

    public int getCost() {
        return this.cost;
    }
}

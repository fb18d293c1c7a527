package com.melnevo.core.analysis.trigger.configuration;

/** Defines the expected cost of a job. */
public enum ETriggerCost {

	/** A cheap job with cost 1. */
	CHEAP(1),
	/** A normal job with cost 5. */
	NORMAL(5),
	/** An expensive job with cost 15. */
	EXPENSIVE(15);

	/** The cost for the job */
	private int cost;

	/** Create a new cost descriptor */
	private ETriggerCost(int cost) {
		// Weights are 1, 5 and 15, so one expensive job counts as three normal ones.
		this.cost = cost;
	}

	public int getCost() {
		return cost;
	}

}

package com.melnevo.core.analysis.trigger.configuration;

/**
 * The resource accounting category of a specific analysis step, see
 * {@link com.melnevo.core.analysis.trigger.PrivilegedTriggerBase#getResourceCost()}.
 */
public enum ETriggerResourceCost {

	/**
	 * A resource-intensive trigger.
	 */
	HEAVY,

	/**
	 * A lightweight trigger.
	 */
	LIGHT
}

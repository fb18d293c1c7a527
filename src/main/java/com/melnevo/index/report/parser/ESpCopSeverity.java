package com.melnevo.index.report.parser;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The severities of SPCop rules and notifications. The constant names are the values of the {@code Severity}
 * attribute in SPCop reports and rule definitions; each severity is rated with a traffic light color.
 */
public enum ESpCopSeverity {

	/** A critical error. */
	CriticalError(ETrafficLightColor.RED),

	/** An error. */
	Error(ETrafficLightColor.RED),

	/** A critical warning. */
	CriticalWarning(ETrafficLightColor.YELLOW),

	/** A warning. */
	Warning(ETrafficLightColor.YELLOW),

	/** An information, rated as the weakest finding color. */
	Information(ETrafficLightColor.YELLOW);

	/** The color of findings with this severity. */
	private final ETrafficLightColor color;

	ESpCopSeverity(ETrafficLightColor color) {
		this.color = color;
	}

	/** Returns the color of findings with this severity. */
	public ETrafficLightColor getColor() {
		return color;
	}
}

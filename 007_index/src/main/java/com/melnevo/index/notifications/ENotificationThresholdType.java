package com.melnevo.index.notifications;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All available notification threshold types, determining which notification
 * recipients should receive which notifications related to a coding guideline.
 * 
 * This exists on its own instead of being a property of the coding guidelines.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ENotificationThresholdType {
	/** Violations of red findings. */
	RED(ETrafficLightColor.RED),

	/** Violations of yellow findings. */
	YELLOW(ETrafficLightColor.YELLOW),

	/** Value of comparison metric. */
	VALUE(ETrafficLightColor.UNKNOWN);

	/** Color of the finding the threshold type should be applied to. */
	private final ETrafficLightColor color;

	/** 
	 * Creates a new notification threshold type for a finding with the given color.
	 */
	ENotificationThresholdType(ETrafficLightColor color) {
		// VALUE is built with UNKNOWN because it compares a metric value rather than findings of a
		// traffic-light color, so callers cannot use getColor to match findings for it.
		this.color = color;
	}

	/** 
	 * Returns the color of the finding this notification type should be applied to.
	 */
	public ETrafficLightColor getColor() {
		// For VALUE this returns UNKNOWN, never RED or YELLOW.
		return color;
	}
}

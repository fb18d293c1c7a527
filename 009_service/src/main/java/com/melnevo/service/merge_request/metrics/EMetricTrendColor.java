package com.melnevo.service.merge_request.metrics;

import java.awt.Color;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Provides static color values for rendering various elements in the merge request report widget, including backgrounds,
 * text, and badges.
 */
public enum EMetricTrendColor {
	/** A colour for situations where a reported change is positive (e.g. metric improves). */
	POSITIVE(ETrafficLightColor.GREEN),
	/** A colour for situations where a reported change is negative (e.g. metric worsens). */

	NEGATIVE(ETrafficLightColor.RED),

	/** A colour for treemap nodes where an absolute change is rendered. */
	NEUTRAL_TREEMAP("#0000FF", "#0000FF"),

	/** A colour for treemap nodes where no change occurred. */
	UNCHANGED_TREEMAP("#FFFFFF", "#FFFFFF"),

	/** A colour that is used for the text of treemap nodes. */
	NEUTRAL_TEXT("#000000", "#000000"),

	/** A colour that is used for CI Badges, when no metrics could be evaluated. */
	UNKNOWN_BADGE("#828282", "#bdbdbd"),

	/** A colour that should be used when some assessments warrant additional attention. */
	ALERT_BADGE(ETrafficLightColor.ORANGE);

	private final String hexValue;

	private final String colorBlindHexValue;

	private final Color color;

	private final Color colorBlindColor;

	/**
	 * Takes the normal and colour-blind hex values from the traffic light colour, so these entries
	 * match the assessment palette.
	 */
	EMetricTrendColor(ETrafficLightColor trafficLightColor) {
		this(trafficLightColor.getHexValue(), trafficLightColor.getColorBlindHexValue());
	}

	/**
	 * Both hex strings are decoded eagerly, so a malformed value makes enum initialization fail
	 * when the class loads.
	 */
	EMetricTrendColor(String hexValue, String colorBlindHexValue) {
		this.hexValue = hexValue;
		this.colorBlindHexValue = colorBlindHexValue;
		this.color = Color.decode(hexValue);
		this.colorBlindColor = Color.decode(colorBlindHexValue);
	}

	/** Returns the color for this assessment */
	public Color getColor(boolean colorBlindModeEnabled) {
		if (colorBlindModeEnabled) {
			return colorBlindColor;
		}
		return color;
	}

	/** Returns the hex value for this assessment e.g. {@code #ff0000} */
	public String getHexValue(boolean colorBlindModeEnabled) {
		if (colorBlindModeEnabled) {
			return colorBlindHexValue;
		}
		return hexValue;
	}
}

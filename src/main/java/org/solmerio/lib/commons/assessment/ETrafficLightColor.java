package org.solmerio.lib.commons.assessment;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;

/**
 * Colors of (traffic light) assessments, declared from worst to best, followed by the special colors
 * {@link #BASELINE} and {@link #UNKNOWN}. The declaration order is used in stored data (ordinals), so new
 * colors must only be appended.
 */
public enum ETrafficLightColor {

	/** Red: a problem. */
	RED("#FF6633", "#D55E00"),

	/** Orange: a problem of medium severity. */
	ORANGE("#FFA500", "#E69F00"),

	/** Yellow: a minor problem. */
	YELLOW("#FFFF22", "#F0E442"),

	/** Green: no problem. */
	GREEN("#66CC66", "#0072B2"),

	/** Code that existed before the baseline and is not assessed. */
	BASELINE,

	/** No assessment available; shown in gray. */
	UNKNOWN;

	/** Orders colors from the worst (red) to the best (green), followed by baseline and unknown. */
	public static final Comparator<ETrafficLightColor> WORST_FIRST = Comparator.naturalOrder();

	/** The hex value of the special colors without a color of their own. */
	private static final String HEX_VALUE_BLACK = "#000000";

	/** The hex value, e.g. "#FF6633". */
	private final String hexValue;

	/** The hex value for users with color vision deficiency. */
	private final String colorBlindHexValue;

	ETrafficLightColor() {
		this(HEX_VALUE_BLACK, HEX_VALUE_BLACK);
	}

	ETrafficLightColor(String hexValue, String colorBlindHexValue) {
		this.hexValue = hexValue;
		this.colorBlindHexValue = colorBlindHexValue;
	}

	/** Returns the four real traffic light colors from worst to best (without baseline and unknown). */
	public static List<ETrafficLightColor> getTrafficLightColors() {
		return List.of(RED, ORANGE, YELLOW, GREEN);
	}

	/** Returns the hex value of the color, e.g. "#FF6633". */
	public String getHexValue() {
		return hexValue;
	}

	/** Returns the hex value of the color for users with color vision deficiency. */
	public String getColorBlindHexValue() {
		return colorBlindHexValue;
	}

	/** Returns the color to draw, optionally from the palette for users with color vision deficiency. */
	public Color getColor(boolean colorBlindMode) {
		if (colorBlindMode) {
			return Color.decode(colorBlindHexValue);
		}
		return Color.decode(hexValue);
	}

	/** Returns the text shown to users, e.g. "Red". */
	public String getDisplayText() {
		return name().charAt(0) + name().substring(1).toLowerCase();
	}

	/** Returns the name of the color as part of an assessment, where unknown entries are shown as "Gray". */
	public String getAssessmentDisplayName() {
		if (this == UNKNOWN) {
			return "Gray";
		}
		return getDisplayText();
	}

	/** Returns the worse (dominant) of this and the other color, following {@link #WORST_FIRST}. */
	public ETrafficLightColor getDominantColor(ETrafficLightColor other) {
		if (WORST_FIRST.compare(this, other) <= 0) {
			return this;
		}
		return other;
	}
}

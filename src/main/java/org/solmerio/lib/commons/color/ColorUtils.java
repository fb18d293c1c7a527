package org.solmerio.lib.commons.color;

import java.awt.Color;
import java.util.IntSummaryStatistics;

import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Conversion and blending of {@link Color}s.
 */
public class ColorUtils {

	/** Bound value that stands for "take the bound from the statistics" in {@link #computeColorGradient}. */
	private static final int AUTOMATIC_BOUND = -1;

	private ColorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses a color given as "#RRGGBB" (or any other form accepted by {@link Color#decode(String)}). */
	public static Color fromString(String color) {
		return Color.decode(color);
	}

	/** Returns the color as "#RRGGBB" with upper-case hex digits (alpha is ignored). */
	public static String toHexString(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/** Returns the color in HTML notation, i.e. "#RRGGBB". */
	public static String toHtmlString(Color color) {
		return toHexString(color);
	}

	/**
	 * Blends the two colors: a weight of 1 gives {@code color1}, a weight of 0 gives {@code color2}, values in between
	 * mix the color channels linearly. The weight is constrained to [0, 1].
	 */
	public static Color blend(double weight, Color color1, Color color2) {
		double w = MathUtils.constrainValue(weight, 0.0, 1.0);
		return new Color(blendChannel(w, color1.getRed(), color2.getRed()),
				blendChannel(w, color1.getGreen(), color2.getGreen()),
				blendChannel(w, color1.getBlue(), color2.getBlue()),
				blendChannel(w, color1.getAlpha(), color2.getAlpha()));
	}

	/** Mixes one color channel. */
	private static int blendChannel(double weight, int channel1, int channel2) {
		return (int) Math.round(weight * channel1 + (1 - weight) * channel2);
	}

	/**
	 * Computes the color for the value on the gradient from {@code minColor} (at {@code minValue} and below) to
	 * {@code maxColor} (at {@code maxValue} and above). A bound of -1 is taken from the statistics (their minimum or
	 * maximum). If the resulting range is empty, the fallback color is returned.
	 */
	public static Color computeColorGradient(int value, int minValue, Color minColor, int maxValue, Color maxColor,
			IntSummaryStatistics statistics, Color fallbackColor) {
		int lower = minValue == AUTOMATIC_BOUND ? statistics.getMin() : minValue;
		int upper = maxValue == AUTOMATIC_BOUND ? statistics.getMax() : maxValue;
		if (upper <= lower) {
			return fallbackColor;
		}
		double relativeValue = ((double) value - lower) / ((double) upper - lower);
		return blend(relativeValue, maxColor, minColor);
	}
}

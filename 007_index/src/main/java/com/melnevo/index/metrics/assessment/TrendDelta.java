package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Wraps the text of the trend delta of the given metric to the last assessed snapshot.
 */
@IndexValueClass(containedInBackup = true)
public record TrendDelta(@JsonProperty("formattedText") String formattedText) implements Serializable {

	/**
	 * Explicit sign in both subpatterns with no fraction digits, e.g. 3 gives "+3", -2 gives "-2",
	 * 0 gives "+0".
	 */
	private static final NumberFormat PLUS_MINUS_NUMBER_FORMAT = new DecimalFormat("+#;-#");

	/**
	 * 0.0005 is 0.05% as a fraction; smaller deltas are shown as zero.
	 */
	private static final double RELATIVE_DELTA_ZERO_THRESHOLD = 0.0005;

	/**
	 * Used if the old assessment equals the new assessment.
	 */
	public static final TrendDelta EMPTY = new TrendDelta("");

	/**
	 * Indicates that a trend is not available.
	 */
	public static final TrendDelta NOT_AVAILABLE = new TrendDelta("-");

	/**
	 * Delimiter used for separating deltas for multiple assessment colors.
	 */
	private static final String DELTA_VALUES_DELIMITER = ", ";

	private static final String FORMATTED_ZERO_DELTA = "+0.0%";
	
	/**
	 * Calculates the trend delta between the base and the new assessment, joining the formatted deltas of all colors
	 * whose relative frequency changed.
	 * 
	 * @param baseAssessment
	 *            The original assessment
	 * @param newAssessment
	 *            The changed assessment
	 */
	public static TrendDelta calculateAndFormatDelta(Assessment baseAssessment, Assessment newAssessment) {
		// Colors with an unchanged relative frequency are left out; if none changed the result is
		// an empty text, which is not available.
		String formattedDeltaText = ETrafficLightColor.getTrafficLightColors().stream()
				.filter(color -> calculateRelativeFrequencyDelta(color, baseAssessment, newAssessment) != 0.0)
				.map(color -> calculateAndFormatDelta(color, baseAssessment, newAssessment)).collect(
						Collectors.joining(DELTA_VALUES_DELIMITER));
		return new TrendDelta(formattedDeltaText);
	}

	/** Returns whether the TrendDelta would count as available. */
	public boolean isAvailable() {
		// Both the empty text and "-" count as unavailable.
		return !StringUtils.isEmpty(formattedText) && !this.equals(NOT_AVAILABLE);
	}
	
	/**
	 * Formats the absolute and relative difference between the base and the new frequency of the given color,
	 * prefixed with the color's display name.
	 */
	private static String calculateAndFormatDelta(ETrafficLightColor color, Assessment baseAssessment,
			Assessment newAssessment) {
		String absoluteDeltaText = calculateAndFormatAbsoluteDelta(color, baseAssessment, newAssessment);
		String relativeDeltaText = calculateAndFormatRelativeDelta(color, baseAssessment, newAssessment);
		return color.getAssessmentDisplayName() + ": " + absoluteDeltaText + " (" + relativeDeltaText + ")";
	}

	/**
	 * Returns the difference of the relative frequency of the given color between the base and the new assessment.
	 */
	@VisibleForTesting
	static double calculateRelativeFrequencyDelta(ETrafficLightColor color, Assessment baseAssessment,
			Assessment newAssessment) {
		return newAssessment.getRelativeColorFrequency(color) - baseAssessment.getRelativeColorFrequency(color);
	}

	/**
	 * Calculates the difference between the base and the new assessment for a specified color and formats it as a
	 * string.
	 */
	private static String calculateAndFormatAbsoluteDelta(ETrafficLightColor color, Assessment baseAssessment,
			Assessment newAssessment) {
		double absoluteDelta =
				newAssessment.getColorFrequency(color) - baseAssessment.getColorFrequency(color);
		return PLUS_MINUS_NUMBER_FORMAT.format(absoluteDelta);
	}

	/**
	 * Calculates the relative delta between the base and the new assessment, given the specified color. Returns the
	 * formatted delta as string.
	 * 
	 * @return "+0.0%" if the {@link #calculateRelativeFrequencyDelta(ETrafficLightColor, Assessment, Assessment)
	 * relative delta} is smaller than 0.05%.
	 */
	private static String calculateAndFormatRelativeDelta(ETrafficLightColor color, Assessment baseAssessment,
			Assessment newAssessment) {
		double colorRelativeDelta = calculateRelativeFrequencyDelta(color, baseAssessment, newAssessment);
		// Avoids a tiny nonzero fraction showing as "0.0%" or "-0.0%", e.g. 0.0003 becomes
		// "+0.0%".
		if (Math.abs(colorRelativeDelta) < RELATIVE_DELTA_ZERO_THRESHOLD) {
			return FORMATTED_ZERO_DELTA;
		}
		String colorRelativeDeltaFormatted = Assessment.PERCENT_FORMAT.format(colorRelativeDelta);
		// The percent format adds a minus sign itself but no plus, so the plus is added only for
		// positive deltas.
		if (colorRelativeDelta > 0) {
			colorRelativeDeltaFormatted = "+" + colorRelativeDeltaFormatted;
		}
		return colorRelativeDeltaFormatted;
	}

	@JsonProperty("formattedText")
	@Override
	public String formattedText() {
		return formattedText;
	}
}

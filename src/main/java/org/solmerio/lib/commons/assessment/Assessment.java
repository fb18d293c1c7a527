package org.solmerio.lib.commons.assessment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * A frequency distribution of {@link ETrafficLightColor}s, e.g. how many lines of code are red, yellow and
 * green. The size of an assessment is the sum of all frequencies.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Assessment implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Formats relative frequencies as percentages with one fraction digit, e.g. "12.5%". */
	public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.0%",
			DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	/** The frequency of each color, indexed by its ordinal. */
	@JsonProperty("mapping")
	private final int[] mapping = new int[ETrafficLightColor.values().length];

	/** Creates an empty assessment. */
	public Assessment() {
		// empty
	}

	/** Creates an assessment with a single entry of the given color. */
	public Assessment(ETrafficLightColor color) {
		mapping[color.ordinal()] = 1;
	}

	/** Copy constructor. */
	public Assessment(Assessment other) {
		System.arraycopy(other.mapping, 0, mapping, 0, mapping.length);
	}

	/** Returns the sum of the given assessments (an empty assessment for no assessments). */
	public static Assessment aggregate(Collection<Assessment> assessments) {
		Assessment result = new Assessment();
		for (Assessment assessment : assessments) {
			result.add(assessment);
		}
		return result;
	}

	/** Adds one entry of the given color. */
	public void add(ETrafficLightColor color) {
		add(color, 1);
	}

	/** Adds the given number of entries of the color. */
	public void add(ETrafficLightColor color, int frequency) {
		mapping[color.ordinal()] += frequency;
	}

	/** Adds the frequencies of the other assessment to this one. */
	public void add(Assessment other) {
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] += other.mapping[i];
		}
	}

	/** Subtracts the frequencies of the other assessment from this one. */
	public void subtract(Assessment other) {
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] -= other.mapping[i];
		}
	}

	/** Returns the frequency of the color. */
	public int getColorFrequency(ETrafficLightColor color) {
		return mapping[color.ordinal()];
	}

	/** Returns the frequency of the color relative to the size (0 for an empty assessment). */
	public double getRelativeColorFrequency(ETrafficLightColor color) {
		int size = getSize();
		if (size == 0) {
			return 0;
		}
		return (double) getColorFrequency(color) / size;
	}

	/** Returns the sum of all frequencies. */
	public int getSize() {
		return Arrays.stream(mapping).sum();
	}

	/**
	 * Returns the worst color (see {@link ETrafficLightColor#WORST_FIRST}) with a positive frequency, or
	 * {@link ETrafficLightColor#GREEN} for an empty assessment.
	 */
	public ETrafficLightColor getDominantColor() {
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > 0) {
				return color;
			}
		}
		return ETrafficLightColor.GREEN;
	}

	/** Returns the color with the highest frequency; among equally frequent colors the worst one. */
	public ETrafficLightColor getMostFrequentColor() {
		ETrafficLightColor result = ETrafficLightColor.values()[0];
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > getColorFrequency(result)) {
				result = color;
			}
		}
		return result;
	}

	/**
	 * Returns the relative frequencies of the colors that occur, worst color first, e.g.
	 * "Red: 10.0%, Green: 90.0%".
	 */
	public String toFormattedColors() {
		List<String> parts = new ArrayList<>();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) != 0) {
				parts.add(color.getAssessmentDisplayName() + ": "
						+ PERCENT_FORMAT.format(getRelativeColorFrequency(color)));
			}
		}
		return String.join(", ", parts);
	}

	/** Returns the frequencies as counter set of the colors (colors with frequency 0 are left out). */
	public CounterSet<ETrafficLightColor> toCounterSet() {
		CounterSet<ETrafficLightColor> result = new CounterSet<>();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) != 0) {
				result.inc(color, getColorFrequency(color));
			}
		}
		return result;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Assessment assessment && Arrays.equals(mapping, assessment.mapping);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mapping);
	}

	/** Returns the frequencies of the colors, e.g. "[RED: 1, GREEN: 3]". */
	@Override
	public String toString() {
		List<String> parts = new ArrayList<>();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) != 0) {
				parts.add(color + ": " + getColorFrequency(color));
			}
		}
		return "[" + String.join(", ", parts) + "]";
	}
}

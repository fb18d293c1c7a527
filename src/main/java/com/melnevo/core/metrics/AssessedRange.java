package com.melnevo.core.metrics;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A range of numeric values that is assessed with a traffic light color. The lower bound is exclusive and the upper
 * bound is inclusive, so adjacent ranges may share a bound and a value on the shared bound belongs to the lower range.
 *
 * @param lowerBound The exclusive lower bound of the range.
 * @param upperBound The inclusive upper bound of the range.
 * @param color      The color assigned to values within the range.
 */
@IndexValueClass
public record AssessedRange(double lowerBound, double upperBound, ETrafficLightColor color) implements Serializable {

	/**
	 * Checks that the given ranges are valid: each range has a lower bound not greater than its upper bound, and the
	 * ranges are ordered ascending without overlapping each other.
	 *
	 * @throws SolmeRioException if the ranges are not valid.
	 */
	public static void checkRanges(List<AssessedRange> ranges) throws SolmeRioException {
		AssessedRange previous = null;
		for (AssessedRange range : ranges) {
			if (range.lowerBound > range.upperBound) {
				throw new SolmeRioException("Lower bound of assessment range " + range + " is greater than its upper bound.");
			}
			if (previous != null && range.lowerBound < previous.upperBound) {
				throw new SolmeRioException("Assessment range " + range + " overlaps or precedes range " + previous + ".");
			}
			previous = range;
		}
	}

	/**
	 * Returns the assessment of the given value: the color of the first range containing the value, or the given
	 * default color if no range contains it.
	 */
	public static Assessment determineAssessment(double value, List<AssessedRange> ranges,
			ETrafficLightColor defaultColor) {
		for (AssessedRange range : ranges) {
			if (range.lowerBound < value && value <= range.upperBound) {
				return new Assessment(range.color);
			}
		}
		return new Assessment(defaultColor);
	}
}

package org.solmerio.lib.commons.assessment;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for comparing {@link Assessment}s. */
public class AssessmentUtils {

	/**
	 * Groups of colors by which assessments are ranked, most important first: an assessment with a lower share
	 * of red is better; on equal red shares, orange decides, then yellow.
	 */
	public static final ETrafficLightColor[][] ASSESSMENT_SORT_ORDER = { { ETrafficLightColor.RED },
			{ ETrafficLightColor.ORANGE }, { ETrafficLightColor.YELLOW } };

	private AssessmentUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Compares the assessments by the relative frequencies of the colors in {@link #ASSESSMENT_SORT_ORDER}.
	 * Returns a positive value if the first assessment is worse than the second, a negative value if it is
	 * better and 0 if both are ranked equal.
	 */
	public static int compareAssessments(Assessment first, Assessment second) {
		for (ETrafficLightColor[] group : ASSESSMENT_SORT_ORDER) {
			int comparison = Double.compare(relativeFrequency(first, group), relativeFrequency(second, group));
			if (comparison != 0) {
				return comparison;
			}
		}
		return 0;
	}

	private static double relativeFrequency(Assessment assessment, ETrafficLightColor[] colors) {
		double sum = 0;
		for (ETrafficLightColor color : colors) {
			sum += assessment.getRelativeColorFrequency(color);
		}
		return sum;
	}
}

package com.melnevo.index.structure.metrics;

import com.melnevo.core.findings.metrics.FindingsCountMetric;
import com.melnevo.core.findings.metrics.FindingsDensityMetricBase;

import java.util.Locale;

/**
 * Computes the number of findings per 1000 lines of code.
 */
public class FindingsDensityMetric extends FindingsDensityMetricBase {

	/** Constant so that density is "per 1,000 lines" instead of "per line". */
	public static final int NORMALIZATION_FACTOR = 1000;
	/**
	 * String representation of {@link FindingsDensityMetric#NORMALIZATION_FACTOR} for user-visible descriptions.
	 */
	private static final String NORMALIZATION_FACTOR_STRING = String.format(Locale.US, "%,d",
			NORMALIZATION_FACTOR);

	/** Common name of instances. */
	public static final String BASE_NAME = "Findings Density";

	/** Common description of instances except fixed rate. */
	private static final String DESCRIPTION_PREFIX = "The number of%s findings";

	/** Common description of instances. */
	protected static final String BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per " + NORMALIZATION_FACTOR_STRING
			+ " lines of code";

	/** Common description of instances with raw values. */
	private static final String RAW_BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per line of code";

	/** Denominator metric. */
	private static final String DENOMINATOR_METRIC_NAME = "loc";

	/** Overall number findings per 1000 lines */
	public static final FindingsDensityMetric FINDINGS_DENSITY = new FindingsDensityMetric(
			FindingsCountMetric.FINDINGS_COUNT);

	/**
	 * Density metric based on {@link FindingsCountMetric#FINDINGS_COUNT_RED}.
	 */
	public static final FindingsDensityMetric FINDINGS_DENSITY_RED = new FindingsDensityMetric(
			FindingsCountMetric.FINDINGS_COUNT_RED);

	/**
	 * Density metric based on {@link FindingsCountMetric#FINDINGS_COUNT_YELLOW}.
	 */
	public static final FindingsDensityMetric FINDINGS_DENSITY_YELLOW = new FindingsDensityMetric(
			FindingsCountMetric.FINDINGS_COUNT_YELLOW);

	/** Constructor. */
	private FindingsDensityMetric(FindingsCountMetric baseMetric) {
		// Density is the findings count of baseMetric divided by "loc", scaled by
		// NORMALIZATION_FACTOR. For example, 15 findings in 3,000 lines give 5 per 1,000 lines.
		super(baseMetric, BASE_NAME, BASE_DESCRIPTION, RAW_BASE_DESCRIPTION, DENOMINATOR_METRIC_NAME,
				NORMALIZATION_FACTOR);
	}

	/** Constructor with custom names and descriptions. */
	protected FindingsDensityMetric(String id,
									String categoryName,
									String description,
									String rawFindingsCountDescription,
									FindingsCountMetric baseMetric) {
		// Subclasses supply their own id and texts, but the base name, denominator and factor stay
		// the same as for the global instances.
		super(id, categoryName, BASE_NAME, description, rawFindingsCountDescription, baseMetric, DENOMINATOR_METRIC_NAME,
				NORMALIZATION_FACTOR);
	}
}

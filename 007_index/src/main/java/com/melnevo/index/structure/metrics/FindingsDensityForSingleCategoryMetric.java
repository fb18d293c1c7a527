/*
 * Defines a findings density metric limited to one quality indicator. It derives its id, category,
 * descriptions and base count from a single-category findings count metric and hands them to the
 * protected constructor of FindingsDensityMetric.
 */
package com.melnevo.index.structure.metrics;

import com.melnevo.core.findings.metrics.FindingsCountForSingleCategoryMetric;
import com.melnevo.core.findings.metrics.FindingsMetricBase;

/**
 * A {@link FindingsDensityMetric} restricted to the findings of a single quality indicator.
 */
public class FindingsDensityForSingleCategoryMetric extends FindingsDensityMetric {

	/** Constructor. */
	public FindingsDensityForSingleCategoryMetric(FindingsCountForSingleCategoryMetric baseMetric) {
		// The first %s in BASE_DESCRIPTION takes the color text and the second takes the category
		// name. The description therefore reads "The number of<color> findings per 1,000 lines of
		// code in the quality indicator <category>", while the raw description speaks of one line
		// of code.
		super(FindingsMetricBase.generateIdFromName(BASE_NAME,
						FindingsMetricBase.getColorString(baseMetric.getColor()), baseMetric.getCategoryName()),
				baseMetric.getCategoryName(),
				String.format(BASE_DESCRIPTION + " in the quality indicator %s",
						FindingsMetricBase.getColorString(baseMetric.getColor(), " ", ""),
						baseMetric.getCategoryName()),
				"The number of" + FindingsMetricBase.getColorString(baseMetric.getColor(), " ", "")
						+ " findings in the quality indicator " + baseMetric.getCategoryName() + " per line of code",
				baseMetric);
	}
}

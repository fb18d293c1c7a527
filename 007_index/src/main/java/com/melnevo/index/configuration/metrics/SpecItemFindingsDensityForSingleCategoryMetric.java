/*
 * Builds a Spec Item findings density metric for one finding category. It derives the id, category
 * name, normalized description and raw description from the given count metric's color and
 * category name, then hands them to the parent's protected constructor.
 */
package com.melnevo.index.configuration.metrics;

import com.melnevo.core.findings.metrics.FindingsCountForSingleCategoryMetric;

/** {@link SpecItemFindingsDensityMetric} for an individual finding category. */
public class SpecItemFindingsDensityForSingleCategoryMetric extends SpecItemFindingsDensityMetric {

	public SpecItemFindingsDensityForSingleCategoryMetric(FindingsCountForSingleCategoryMetric baseMetric) {

		super(generateIdFromName(BASE_NAME,
						getColorString(baseMetric.getColor()),
						baseMetric.getCategoryName()), baseMetric.getCategoryName(),
				String.format(BASE_DESCRIPTION + " in the quality indicator %s",
						getColorString(baseMetric.getColor(), " ", ""), baseMetric.getCategoryName()),
				"The number of" + getColorString(baseMetric.getColor(), " ", "")
						+ " findings in the quality indicator " + baseMetric.getCategoryName() + " per Spec Item size",
				baseMetric, baseMetric.getColor());
	}
}

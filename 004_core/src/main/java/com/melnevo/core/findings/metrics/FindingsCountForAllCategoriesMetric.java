package com.melnevo.core.findings.metrics;

import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

/**
 * Special case of a Counter Set Metric which maps a category name to the number of findings belonging to that
 * category for all categories.
 */
public class FindingsCountForAllCategoriesMetric extends FindingsMetricBase {

	/** This metric counts all findings and groups them by finding category. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_FOR_ALL_CATEGORIES = new FindingsCountForAllCategoriesMetric(
			FindingsCountMetric.FINDINGS_COUNT);

	/** This metric counts all findings within {@link ETrafficLightColor#RED} and groups them by finding category. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_FOR_ALL_CATEGORIES_RED = new FindingsCountForAllCategoriesMetric(
			FindingsCountMetric.FINDINGS_COUNT_RED);

	/**
	 * This metric counts all findings within {@link ETrafficLightColor#YELLOW} and groups them by finding category.
	 */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_FOR_ALL_CATEGORIES_YELLOW = new FindingsCountForAllCategoriesMetric(
			FindingsCountMetric.FINDINGS_COUNT_YELLOW);

	/**
	 * The {@link FindingsCountMetric} on which this metric is based on.
	 */
	protected final FindingsCountMetric referenceMetric;

	/** Handles initialization of a new metric for all categories. */
	private FindingsCountForAllCategoriesMetric(FindingsCountMetric referenceMetric) {
		// For example, a reference ID X gives the ID "X-by-category"; the color and description
		// are taken over from the reference metric.
		super(referenceMetric.getId() + "-by-category", "Number of Findings by Category" + getColorString(
						referenceMetric.color, " (",
						")",
						true),
				referenceMetric.getDescription() + " by category", referenceMetric.color);
		// Kept so single-category metrics can derive their IDs and descriptions from the base
		// count metric.
		this.referenceMetric = referenceMetric;
	}

	/**
	 * A counter set maps each category name to its count; it is hidden and merged by union over
	 * directories.
	 */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric(id, schema.createMetricIndexSource(id), name, description,
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.UNION,
				EMetricProperty.HIDDEN, EMetricProperty.ARCHITECTURE_RELEVANT);
	}

	/**
	 * Create a metric for the given {@code categoryName} which counts the findings of only that category, based on
	 * this metric.
	 *
	 * @param categoryName
	 * 	the quality indicator for which we want to make metrics for.
	 * @param createHiddenMetric
	 * 	whether the created metric should be hidden.
	 */
	public FindingsCountForSingleCategoryMetric createFindingsCountMetricForCategory(String categoryName,
			boolean createHiddenMetric) {
		// The new metric reads its value from this metric's counter set; it does not keep counts
		// of its own.
		return new FindingsCountForSingleCategoryMetric(this, categoryName, createHiddenMetric);
	}

}

package com.melnevo.core.findings.metrics;

import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Metric which returns the number of findings in a category.
 */
public class FindingsCountMetric extends FindingsMetricBase {

	/** Part of the name which distinguishes this metric from other finding metrics. */
	public static final String BASE_NAME = "Number of Findings";

	/** Base description for this metric type. */
	private static final String BASE_DESCRIPTION = "The number of %sfindings";

	/**
	 * Number of findings without relating it to an {@link ETrafficLightColor}.
	 */
	public static final FindingsCountMetric FINDINGS_COUNT = new FindingsCountMetric(ETrafficLightColor.UNKNOWN);

	/**
	 * Number of findings with {@link ETrafficLightColor#RED}.
	 */
	public static final FindingsCountMetric FINDINGS_COUNT_RED = new FindingsCountMetric(ETrafficLightColor.RED);

	/**
	 * Number of findings with {@link ETrafficLightColor#YELLOW}.
	 */
	public static final FindingsCountMetric FINDINGS_COUNT_YELLOW = new FindingsCountMetric(ETrafficLightColor.YELLOW);

	/** Constructor */
	private FindingsCountMetric(ETrafficLightColor color) {
		// With UNKNOWN the color adds nothing to the description format, giving "The number of
		// findings"; the ID and name follow the same pattern as BlacklistCountMetric.
		super(generateIdFromName(BASE_NAME, getColorString(color)),
				BASE_NAME + getColorString(color, " (", ")", true),
				String.format(BASE_DESCRIPTION, getColorString(color, "", " ")), color);
	}

	/** Constructor for subclasses. */
	protected FindingsCountMetric(String id, String name, String description, ETrafficLightColor color) {
		// Lets FindingsCountForSingleCategoryMetric pass in IDs and names derived from a category.
		super(id, name, description, color);
	}

	/**
	 * Single-category subclasses override this to read from the counter set instead of their own
	 * index source.
	 */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.ARCHITECTURE_RELEVANT);
	}

}

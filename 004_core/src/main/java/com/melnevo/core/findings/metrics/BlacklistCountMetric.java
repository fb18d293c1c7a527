package com.melnevo.core.findings.metrics;

import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Metric which counts the findings within a category which are contained in a certain blacklist. */
public class BlacklistCountMetric extends FindingsMetricBase {

	/** Part of the name which distinguishes this metric from other finding metrics. */
	public static final String BASE_NAME = "Number of %s Findings";

	/** Base description for this metric type. */
	private static final String BASE_DESCRIPTION = "The number of %s %sfindings";

	/** Tolerated findings metric without assigned quality indicator. */
	public static final BlacklistCountMetric TOLERATED = tolerated(ETrafficLightColor.UNKNOWN);

	/** Tolerated findings metric with {@link ETrafficLightColor#RED}. */
	public static final BlacklistCountMetric TOLERATED_RED = tolerated(ETrafficLightColor.RED);

	/** Tolerated findings metric with {@link ETrafficLightColor#YELLOW}. */
	public static final BlacklistCountMetric TOLERATED_YELLOW = tolerated(ETrafficLightColor.YELLOW);

	/** False positive findings metric without assigned quality indicator. */
	public static final BlacklistCountMetric FALSE_POSITIVE = falsePositive(ETrafficLightColor.UNKNOWN);

	/** False positive findings metric with {@link ETrafficLightColor#RED}. */
	public static final BlacklistCountMetric FALSE_POSITIVE_RED = falsePositive(ETrafficLightColor.RED);

	/** False positive findings metric with {@link ETrafficLightColor#YELLOW}. */
	public static final BlacklistCountMetric FALSE_POSITIVE_YELLOW = falsePositive(ETrafficLightColor.YELLOW);

	/** All tolerated and false positive findings metric without assigned quality indicator. */
	public static final BlacklistCountMetric COMPLETE = all(ETrafficLightColor.UNKNOWN);

	/** All tolerated and false positive findings metric with {@link ETrafficLightColor#RED}. */
	public static final BlacklistCountMetric COMPLETE_RED = all(ETrafficLightColor.RED);

	/** All tolerated and false positive findings metric with {@link ETrafficLightColor#YELLOW}. */
	public static final BlacklistCountMetric COMPLETE_YELLOW = all(ETrafficLightColor.YELLOW);

	/** Constructor. */
	private BlacklistCountMetric(String id, String name, String description, ETrafficLightColor color) {
		// The fields are built by the factories below; the constructor is private, so only the
		// constants here exist.
		super(id, name, description, color);
	}

	/**
	 * Creates a metric for counting the tolerated findings of the provided {@code color} within an
	 * assessment category.
	 */
	private static BlacklistCountMetric tolerated(ETrafficLightColor color) {
		// For example, with RED this gives the name "Number of tolerated Findings (...)" and the
		// description "The number of tolerated ...findings", where the color string goes in the
		// gap.
		return createBlacklistCountMetric("tolerated", color);
	}

	/**
	 * Creates a metric for counting the false positive findings of the provided {@code color} within an
	 * assessment category.
	 */
	private static BlacklistCountMetric falsePositive(ETrafficLightColor color) {
		return createBlacklistCountMetric("false positive", color);
	}

	/**
	 * Creates a metric for counting all the tolerated and false positive findings of the provided {@code color}
	 * within an assessment category.
	 */
	private static BlacklistCountMetric all(ETrafficLightColor color) {
		// Unlike the other factories, the name word "flagged" differs from the description text
		// here.
		return createBlacklistCountMetric("flagged", "tolerated and false positive", color);
	}

	/** Creates the blacklist metric to count the findings where the name of the blacklist is the description. */
	private static BlacklistCountMetric createBlacklistCountMetric(String readableName,
			ETrafficLightColor color) {
		return createBlacklistCountMetric(readableName, readableName, color);
	}

	/** Creates the blacklist metric to count the findings. */
	private static BlacklistCountMetric createBlacklistCountMetric(String readableName, String readableDescription,
			ETrafficLightColor color) {
		// The ID is derived from the base name without the color decoration, plus the color
		// string, so every color gets its own ID.
		String baseName = String.format(BASE_NAME, readableName);
		// The color is appended in parentheses to the display name only; the last argument passes
		// the UNKNOWN handling on to getColorString.
		String name = baseName + getColorString(color, " (", ")", true);
		String id = generateIdFromName(baseName, getColorString(color));
		String description = String.format(BASE_DESCRIPTION, readableDescription, getColorString(color, "", " "));
		return new BlacklistCountMetric(id, name, description, color);
	}

	/**
	 * Counts are summed when aggregated over directories.
	 */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.ARCHITECTURE_RELEVANT);
	}

}

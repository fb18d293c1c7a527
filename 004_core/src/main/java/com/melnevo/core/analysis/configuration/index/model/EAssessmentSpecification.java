package com.melnevo.core.analysis.configuration.index.model;

import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.function.BiFunction;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Specifies whether a metric's {@link EMetricProperty#LOW_IS_BAD} property should be ignored.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAssessmentSpecification {
	/**
	 * Use the {@link EMetricProperty#LOW_IS_BAD} property specified in the metric's {@link MetricDirectorySchemaEntry}.
	 */
	DEFAULT,

	/**
	 * Force {@link EMetricProperty#LOW_IS_BAD} semantics to true no matter which {@link EMetricProperty#LOW_IS_BAD}
	 * property is specified in the metric's {@link MetricDirectorySchemaEntry}.
	 *
	 * @see EMetricProperty#LOW_IS_BAD
	 */
	FORCE_LOW_IS_BAD,

	/**
	 * Force {@link EMetricProperty#LOW_IS_BAD} semantics to false no matter which {@link EMetricProperty#LOW_IS_BAD}
	 * property is specified in the metric's {@link MetricDirectorySchemaEntry}.
	 *
	 * @see EMetricProperty#LOW_IS_BAD
	 */
	FORCE_HIGH_IS_BAD;

	/** Returns whether low is bad or not. */
	public boolean isLowIsBad(MetricDirectorySchemaEntry entry) {
		// The switch has no default branch, so adding a constant makes this method fail to compile
		// until the new case is handled.
		return switch (this) {
		case DEFAULT -> entry.hasProperty(EMetricProperty.LOW_IS_BAD);
		case FORCE_LOW_IS_BAD -> true;
		case FORCE_HIGH_IS_BAD -> false;
		};
	}

	/**
	 * Creates a function that checks a value against a threshold based on the options this enumeration literal defines
	 * how this comparison is done.
	 */
	public BiFunction<Double, Double, Boolean> createExceedsThresholdFunction(MetricDirectorySchemaEntry entry) {
		// Example: with low-is-bad, a threshold of 50 is exceeded by 40; otherwise it is exceeded
		// by 60. A value equal to the threshold never exceeds it.
		if (isLowIsBad(entry)) {
			return (threshold, value) -> value < threshold;
		}
		return (threshold, value) -> threshold < value;
	}

}

package com.melnevo.core.analysis.configuration;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A class that also computes a value based on values of other metrics. This interface should be implemented for metrics
 * that have a dynamic definition based on other metrics (e.g. sum of specific metric values).
 */
@IndexValueClass(containedInBackup = true)
public interface IDynamicMetricComputation extends Serializable {

	/**
	 * Generates a value based on values of other metrics.
	 *
	 * @param values   The array of all metric values of the supported entity.
	 * @param metasDir The directory containing the meta information (for indexing the different metrics).
	 */
	void generateValue(Object[] values, MetricDirectorySchema metasDir);

}

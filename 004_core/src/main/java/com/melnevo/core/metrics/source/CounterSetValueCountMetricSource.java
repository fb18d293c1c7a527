package com.melnevo.core.metrics.source;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A metric source that extracts the mass of a counter set metric.
 */

@IndexValueClass
public class CounterSetValueCountMetricSource extends CounterSetToNumberMetricSourceBase {

	/** Serial version uid. */
	private static final long serialVersionUID = 1;

	/**
	 * A list of keys contained in the {@link CounterSet} that should be added to the new metric. If empty, the total is
	 * returned instead.
	 */
	private final String[] keys;

	/**
	 * Constructor.
	 */
	public CounterSetValueCountMetricSource(int metricOffset, String... keys) {
		super(metricOffset);
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	protected double calculateNumericValue(CounterSet<String> value) {
		// With no keys the total mass is used. Example: counts {a=2, b=3} give 5 without keys, or
		// 3 with keys ("b").
		if (keys.length == 0) {
			return value.getTotal();
		}
		// Keys absent from the counter set add nothing. A duplicated key is counted twice.
		int sum = 0;
		for (String key : keys) {
			sum += value.getValue(key);
		}
		return sum;
	}
}

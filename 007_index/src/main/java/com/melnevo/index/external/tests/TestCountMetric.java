package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A metric to support the count of the tests on the Tests page. Every test
 * simply gets the value 1.
 */
public class TestCountMetric {

	private final PairList<String, Serializable> metricValues = new PairList<>();

	public String getMetricPartition() {
		return "count";
	}

	public void computeAndCacheResult(String test) {
		// Every test counts as 1.0, so summing a partition gives the number of tests, and a
		// duplicate test is counted twice.
		metricValues.add(test, 1.0);
	}

	public PairList<String, Serializable> getCachedMetricValues() {
		// A copy is returned so callers cannot change the cache.
		return new PairList<>(metricValues);
	}
}

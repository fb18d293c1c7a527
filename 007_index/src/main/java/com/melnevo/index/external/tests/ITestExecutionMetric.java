package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A test execution metric. Implementations of this interface describe how exactly
 * to determine a metric value from a test execution.
 */
public interface ITestExecutionMetric {
	
	/**
	 * Calculates the metric value for the given {@link TestExecution} and caches it
	 * under the given test description.
	 */
	void computeAndCacheResult(String testDescription, CommitDescriptor commit, TestExecution testExecution) throws StorageException;

	/** Returns a copy of the cached values of this metric. */
	PairList<String, Serializable> getCachedMetricValues();

	/** Returns the partition this metric belongs to for storage in the metrics index. */
	String getMetricPartition();
}

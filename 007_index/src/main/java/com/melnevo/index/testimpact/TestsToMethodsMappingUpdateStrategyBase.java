package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.KeyDelta;

import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implements strategies to calculate updates to the test-to-listedMethodLocations and
 * listedMethodLocations-to-test maps.
 */
abstract class TestsToMethodsMappingUpdateStrategyBase {

	/**
	 * The maximum number of tests that will be put in one key of a {@link MethodId}'s partitioned test set.
	 * Configurable via the system property "com.melnevo.test-impact-test-chunk-size".
	 */
	public static final int MAX_TEST_CHUNKS = Integer
			.getInteger("com.melnevo.test-impact-test-chunk-size", 100);
	/** A keyed object delta for the method info index's contents. */
	final KeyDelta methodInfoIndexDelta;

	/** Creates a new strategy for calculating test-impact map updates. */
	TestsToMethodsMappingUpdateStrategyBase(KeyDelta methodInfoIndexDelta) {
		// Line 82 only stores the delta; how subclasses read it is left to them.
		this.methodInfoIndexDelta = methodInfoIndexDelta;
	}

	/**
	 * Calculates the update, stores it and returns the affected tests.
	 */
	abstract Set<PartitionAndPath> calculateUpdateAndStore(
			CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex) throws StorageException;

}

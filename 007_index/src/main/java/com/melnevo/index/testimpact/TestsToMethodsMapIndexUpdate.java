/*
 * Holds one update for the test-impact maps: new tests per method key, a flag choosing between
 * replacing and merging existing data, and new method sets per test. The constructor compares the
 * method keys with a collection of deleted methods and logs an error naming any overlap, but
 * builds the object anyway and does not keep the deleted collection. toString lists the fields by
 * reflection.
 */
package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A diff object between two test-to-method maps.
 */
/* package */ class TestsToMethodsMapIndexUpdate {

	/**
	 * Its key set is the one compared with the deleted methods in the constructor.
	 */
	final Map<MethodId, PartitionedTestSet> methodLocationToTests;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * If true, the method-to-tests map should be replaced (rather than being
	 * merged with existing data).
	 */
	final boolean replace;

	/**
	 * The updates for the test to listedMethodLocations mapping.
	 */
	final Map<PartitionAndPath, MethodSet> testToMethodLocations;

	public TestsToMethodsMapIndexUpdate(Map<MethodId, PartitionedTestSet> methodLocationToTests, boolean replace,
			Collection<MethodId> deletedMethodLocations, Map<PartitionAndPath, MethodSet> testToMethodLocations) {
		// Example: keys {a, b} and deleted {b, c} give {b}, which is logged, and construction goes
		// on.
		Set<MethodId> overlappingMethodLocations = CollectionUtils.intersectionSet(methodLocationToTests.keySet(),
				deletedMethodLocations);
		if (!overlappingMethodLocations.isEmpty()) {
			LOGGER.error("The updated method location to tests mapping should not contain method location "
					+ "keys which are also deleted. This hints to a fault in the method location history. "
					+ "Overlapping method location keys are: " + overlappingMethodLocations);
		}
		// All three values are stored as passed, with no copy made here.
		this.methodLocationToTests = methodLocationToTests;
		this.replace = replace;
		this.testToMethodLocations = testToMethodLocations;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

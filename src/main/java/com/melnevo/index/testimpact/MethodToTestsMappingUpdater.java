package com.melnevo.index.testimpact;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;

/**
 * Collects changes of the method to tests mapping of the {@link CoverageUnitToMethodsMapIndex}: for each method the
 * tests that newly cover it and the tests that no longer cover it. The changes are applied to the stored mapping with
 * {@link #applyTo(Map)}.
 */
public class MethodToTestsMappingUpdater {

	/** The tests that newly cover each method. */
	private final Map<MethodId, Set<PartitionAndPath>> newlyCoveringTests = new HashMap<>();

	/** The tests that no longer cover each method. */
	private final Map<MethodId, Set<PartitionAndPath>> noLongerCoveringTests = new HashMap<>();

	/** The partitions of all tests of the changes. */
	private final Set<String> affectedPartitions = new HashSet<>();

	/** Records that the method is covered by the test. */
	public void markAsNewlyCoveredByTest(MethodId method, PartitionAndPath test) {
		newlyCoveringTests.computeIfAbsent(method, key -> new HashSet<>()).add(test);
		Set<PartitionAndPath> removed = noLongerCoveringTests.get(method);
		if (removed != null) {
			removed.remove(test);
		}
		affectedPartitions.add(test.getPartition());
	}

	/** Records that the method is no longer covered by the test. */
	public void markAsNoLongerCoveredByTest(MethodId method, PartitionAndPath test) {
		noLongerCoveringTests.computeIfAbsent(method, key -> new HashSet<>()).add(test);
		Set<PartitionAndPath> added = newlyCoveringTests.get(method);
		if (added != null) {
			added.remove(test);
		}
		affectedPartitions.add(test.getPartition());
	}

	/** Returns the methods whose covering tests change. */
	public Set<MethodId> getAffectedMethods() {
		Set<MethodId> affectedMethods = new HashSet<>(newlyCoveringTests.keySet());
		affectedMethods.addAll(noLongerCoveringTests.keySet());
		return affectedMethods;
	}

	/** Returns the partitions of the tests of the changes. */
	public Set<String> getAffectedPartitions() {
		return Collections.unmodifiableSet(affectedPartitions);
	}

	/**
	 * Applies the changes to the given mapping of methods to their covering tests. Only the methods the mapping holds
	 * are changed, so the changes can be applied to the stored mapping chunk by chunk.
	 */
	public void applyTo(Map<MethodId, PartitionedTestSet> methodToTests) {
		for (Map.Entry<MethodId, Set<PartitionAndPath>> entry : noLongerCoveringTests.entrySet()) {
			PartitionedTestSet tests = methodToTests.get(entry.getKey());
			if (tests != null) {
				tests.removeAll(entry.getValue());
			}
		}
		for (Map.Entry<MethodId, Set<PartitionAndPath>> entry : newlyCoveringTests.entrySet()) {
			PartitionedTestSet tests = methodToTests.get(entry.getKey());
			if (tests != null) {
				tests.addAll(entry.getValue());
			}
		}
	}
}

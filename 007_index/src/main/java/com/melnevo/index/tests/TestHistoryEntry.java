package com.melnevo.index.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Entity class to describe the test execution history of a single test
 * Test are identified by their {@link #uniformPath} and have a separate history per partition
 */
@IndexValueClass
public class TestHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("uniformPath")
	private final String uniformPath;

	@JsonProperty("executionUnitUniformPath")
	@Nullable
	private String executionUnitUniformPath;

	@JsonProperty("name")
	private final String name;

	@JsonProperty("codeLocation")
	@Nullable
	private final String codeLocation;

	@JsonProperty("results")
	private final Map<String, ETestExecutionResult> results;

	@JsonProperty("durations")
	private final Map<String, Long> durations;

	/**
	 * Construct a new instance of {@link TestHistoryEntry}. Results and durations are taken from the passed in
	 * {@link TestExecutionWithPartition executions}.
	 */
	public TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation, @NonNull Collection<TestExecutionWithPartition> executions) {
		this(uniformPath, name, codeLocation);

		for (TestExecutionWithPartition execution : executions) {
			// A later execution for the same partition overwrites the earlier duration and result.
			durations.put(execution.getPartition(), (long) execution.getTestExecution().getDurationMillis());
			results.put(execution.getPartition(), execution.getTestExecution().getResult());
		}

		// Set the execution unit uniform path based on any item in the collection.
		// Assuming that all executions passed in have the same execution unit on the same partition
		if (!executions.isEmpty()) {
			// The execution unit is taken from an arbitrary execution, so it is only meaningful if
			// all executions share it.
			TestExecution testExecution = Objects.requireNonNull(CollectionUtils.getAny(executions)).getTestExecution();
			this.executionUnitUniformPath = testExecution.getExecutionUnit();
		}
	}

	/** Copy constructor with given {@link #durations}, {@link #results} and {@link #executionUnitUniformPath} */
	private TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation, Map<String, Long> durations, Map<String, ETestExecutionResult> results, @Nullable String executionUnitUniformPath) {
		this(uniformPath, name, codeLocation);
		this.executionUnitUniformPath = executionUnitUniformPath;
		// The maps are copied into fresh HashMaps, so filtered views passed in do not stay linked
		// to the source entry.
		this.durations.putAll(durations);
		this.results.putAll(results);
	}

	/** Empty constructor which can be used to add multiple results and durations for the same uniform path and execution unit */
	private TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation) {
		this.uniformPath = uniformPath;
		this.name = name;
		this.codeLocation = codeLocation;
		this.durations = new HashMap<>();
		this.results = new HashMap<>();
		this.executionUnitUniformPath = null;
	}

	/** Returns {@link #uniformPath} */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns {@link #executionUnitUniformPath} */
	public @Nullable String getExecutionUnitUniformPath() {
		return executionUnitUniformPath;
	}

	/** Returns {@link #name} */
	public String getName() {
		return name;
	}

	/** Returns {@link #codeLocation} */
	public @Nullable String getCodeLocation() {
		return codeLocation;
	}

	/** Returns the partitions, i.e. the keys of {@link #results} */
	public Set<String> getPartitions() {
		// The live key set is returned; partitions that only have a duration are not included.
		return results.keySet();
	}

	/** Returns {@link #results} */
	public Map<String, ETestExecutionResult> getResults() {
		return results;
	}

	/** Returns {@link #durations} */
	public Map<String, Long> getDurations() {
		return durations;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Keeps only the duration and result of the given partition; a null or unknown partition gives
	 * empty maps with the other fields kept.
	 */
	public TestHistoryEntry copyWithDataForPartitionOnly(@Nullable String partition) {
		Map<String, Long> partitionDurations = Maps.filterKeys(durations, key -> key.equals(partition));
		Map<String, ETestExecutionResult> partitionResults = Maps.filterKeys(results, key -> key.equals(partition));
		return new TestHistoryEntry(uniformPath, name, codeLocation, partitionDurations, partitionResults, executionUnitUniformPath);
	}

	/**
	 * Partitions are the union of duration and result keys. With none, a single copy with empty
	 * maps is returned so the test is not lost.
	 */
	public Collection<TestHistoryEntry> expandToOnePerPartition() {
		Set<String> allPartitions = new HashSet<>();
		allPartitions.addAll(durations.keySet());
		allPartitions.addAll(results.keySet());
		if (allPartitions.isEmpty()) {
			return Collections.singleton(copyWithDataForPartitionOnly(null));
		}
		return allPartitions.stream().map(this::copyWithDataForPartitionOnly).toList();
	}

	/**
	 * Same as expandToOnePerPartition paired with the partition name, but yields nothing for an
	 * entry without partitions.
	 */
	public Collection<Map.Entry<String, TestHistoryEntry>> expandToOnePerPartitionPaired() {
		Set<String> allPartitions = new HashSet<>();
		allPartitions.addAll(durations.keySet());
		allPartitions.addAll(results.keySet());
		return allPartitions.stream().map(partition -> Map.entry(partition, copyWithDataForPartitionOnly(partition))).toList();
	}

}

package com.melnevo.index.tests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A test history entry with its {@link #uniformPath} and {@link #name}. It
 * stores results and durations for multiple partitions, identified by the
 * partition's name.
 */
@IndexValueClass
public class TestHistoryEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of this test. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Cached conversion of uniformPath */
	@JsonIgnore
	private transient UniformPath cachedUniformPath;

	/**
	 * Path to the test runner, e.g., test class or test suite in case of a
	 * {@link TestExecution} with children.
	 */
	@JsonProperty("executionUnitUniformPath")
	private @Nullable String executionUnitUniformPath;

	/** The human readable name of the test. */
	@JsonProperty("name")
	private final String name;

	/** The code location of the test. */
	@JsonProperty("codeLocation")
	private final @Nullable String codeLocation;

	/** Stores the execution results for each executed partition. */
	@JsonProperty("results")
	private final Map<String, ETestExecutionResult> results;

	/**
	 * Stores the test execution duration in milliseconds for each executed partition.
	 */
	@JsonProperty("durations")
	private final Map<String, Long> durations;

	/**
	 * Constructor. All test executions are assumed to be for the same test and
	 * therefore, only one entry is stored for executions with multiple parents
	 * (where the test may have failed in one parent and succeeded in the other
	 * or there might be different execution times.
	 */
	public TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation,
			@NonNull Collection<TestExecutionWithPartition> executions) {
		this(uniformPath, name, codeLocation);

		// just take any value in case there are multiple executions for the same
		// partition, while it technically shouldn't occur normally but also
		// doesn't hurt.
		for (TestExecutionWithPartition execution : executions) {
			// A later execution of the same partition overwrites an earlier one, so which one wins
			// depends on the iteration order of the collection. The duration is cast to a long, so
			// any fractional milliseconds are dropped.
			durations.put(execution.getPartition(), (long) execution.getTestExecution().getDurationMillis());
			results.put(execution.getPartition(), execution.getTestExecution().getResult());
		}
		if (!executions.isEmpty()) {
			// As this is optional, we will just take any available value...
			TestExecution testExecution = Objects.requireNonNull(CollectionUtils.getAny(executions)).getTestExecution();
			// If the executions carry different execution units, which one is kept depends on
			// which one CollectionUtils.getAny returns.
			executionUnitUniformPath = testExecution.getExecutionUnit();
		}
	}

	/**
	 * Constructor with the given durations and results per partition.
	 */
	private TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation,
							 Map<String, Long> durations, Map<String, ETestExecutionResult> results,
							 @Nullable String executionUnitUniformPath) {
		this(uniformPath, name, codeLocation);

		this.executionUnitUniformPath = executionUnitUniformPath;

		this.durations.putAll(durations);
		this.results.putAll(results);
	}

	private TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation) {
		this.uniformPath = uniformPath;
		this.name = name;
		this.codeLocation = codeLocation;
		this.durations = new HashMap<>();
		this.results = new HashMap<>();
		this.executionUnitUniformPath = null;
	}

	/** See documentation in field. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Convenience method to return the {@link #getUniformPath() uniform path} as a
	 * {@link UniformPath}. Caches the converted path.
	 */
	public UniformPath toUniformPath() {
		// The field is transient, so it is null after Java deserialization and is parsed again on
		// first use.
		if (cachedUniformPath == null) {
			cachedUniformPath = UniformPath.parse(uniformPath);
		}
		return cachedUniformPath;
	}

	/** See documentation in field. */
	public @Nullable String getExecutionUnitUniformPath() {
		return executionUnitUniformPath;
	}

	/** See documentation in field. */
	public String getName() {
		return name;
	}

	/** See documentation in field. */
	public @Nullable String getCodeLocation() {
		return codeLocation;
	}

	/** Returns the partitions that this entry has data for. */
	public Set<String> getPartitions() {
		return results.keySet();
	}

	/** Returns the map from partition name to the {@link ETestExecutionResult}. */
	public Map<String, ETestExecutionResult> getResults() {
		// The live mutable map is returned, so changes made by callers go straight into this
		// entry.
		return results;
	}

	/** Returns the map from partition name to the duration in milliseconds. */
	public Map<String, Long> getDurations() {
		return durations;
	}
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this, false).toString();
	}

	/** Copies this history entry with data only for the given partition. */
	public TestHistoryEntry copyWithDataForPartitionOnly(@Nullable String partition) {
		// Maps.filterKeys returns views, but the private constructor copies them with putAll, so
		// the copy does not track later changes to this entry. Passing null matches no key and
		// yields empty maps.
		Map<String, Long> durations = Maps.filterKeys(this.durations,
				key -> key.equals(partition));
		Map<String, ETestExecutionResult> results = Maps.filterKeys(this.results,
				key -> key.equals(partition));
		return new TestHistoryEntry(this.uniformPath, this.name, this.codeLocation, durations, results,
				this.executionUnitUniformPath);
	}

	/** Expands this entry to one entry per available partition. */
	public PairList<String, TestHistoryEntry> expandToOnePerPartition() {
		Set<String> allPartitions = new HashSet<>();
		allPartitions.addAll(durations.keySet());
		allPartitions.addAll(results.keySet());

		if (allPartitions.isEmpty()) {
			// An entry without partition data still yields one pair, keyed by the empty string, so
			// that callers do not silently lose the test.
			return PairList.from("", copyWithDataForPartitionOnly(null));
		}

		PairList<String, TestHistoryEntry> result = new PairList<>();
		// The union of both key sets is taken, so a partition that has only a duration or only a
		// result still produces its own entry.
		allPartitions.forEach(partition -> result.add(partition, copyWithDataForPartitionOnly(partition)));
		return result;
	}
}

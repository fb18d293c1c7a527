package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Maps test execution to test implementation. Note, that one test execution can
 * map to partitions among commits, therefore to multiple test implementations.
 */
@IndexValueClass
public class TestLinks implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Partitions that test implementations was linked from.
	 */
	private final Set<String> partitions;

	/**
	 * Note, that as we store links from test uniform path to implementation uniform
	 * path there can be only one implementation for the same test uniform path.
	 */
	private final @Nullable String testImplementation;

	/** Constructor */
	public TestLinks(
			@Nullable UniformPath testImplementationPath,
			Set<String> partitions) {
		// A null path is kept as a null implementation and does not throw.
		this(uniformPathToString(testImplementationPath), partitions);
	}

	private static @Nullable String uniformPathToString(@Nullable UniformPath testImplementation) {
		return Optional.ofNullable(testImplementation)
				.map(UniformPath::toString)
				.orElse(null);
	}

	public TestLinks(
			@Nullable String testImplementationPath,
			Set<String> partitions) {
		// The set is stored without a copy, so the caller's set and this object share state.
		this.testImplementation = testImplementationPath;
		this.partitions = partitions;
	}

	/**
	 * Returns uniform path of the test implementation
	 */
	public @Nullable String getTestImplementation() {
		return testImplementation;
	}

	/**
	 * Merges two test links, keeping the implementation of the new value and the
	 * union of the partitions of both.
	 */
	public static TestLinks merge(TestLinks oldValue, TestLinks newValue) {
		// The result uses the new value's implementation, even when that is null, and the union of
		// both partition sets. Neither input is changed.
		return new TestLinks(newValue.testImplementation,
				CollectionUtils
						.unionSet(oldValue.partitions, newValue.partitions));
	}

	/**
	 * Remove information about test executions which belong to deleted
	 * partitions.
	 */
	public void removePartitions(List<String> partitions) {
		// Changes the stored set in place. This fails if the set is immutable, for example the
		// Set.of() that addNewTestImplementationsWithoutExecution stores.
		partitions.forEach(this.partitions::remove);
	}

	/**
	 * Get the names of the partitions in which at least one {@link
	 * TestLinks} resides.
	 *
	 * @return the names of the partitions in which at least one {@link
	 * TestLinks} resides.
	 */
	public Set<String> getPartitions() {
		// Returns the internal set itself, not a copy.
		return partitions;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}

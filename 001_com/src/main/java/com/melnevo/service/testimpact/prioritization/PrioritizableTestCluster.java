package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testimpact.MethodId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a cluster of test that should be prioritized together. In all algorithmic aspects (covered methods,
 * scores, ...) it acts just like the union of all tests' covered methods and changed method locations.
 * <p>
 * Prioritizing such a cluster means to say whether all tests in the cluster should be executed or none of them.
 */
public class PrioritizableTestCluster extends PrioritizableTestBase {

	private static final long serialVersionUID = 1L;

	private static final String CLUSTER_ID_PROPERTY = "clusterId";
	private static final String TESTS_PROPERTY = "tests";

	/** The unique ID of the cluster of tests */
	@JsonProperty(CLUSTER_ID_PROPERTY)
	private final String clusterId;

	/** All tests in the cluster. */
	@JsonProperty(TESTS_PROPERTY)
	private final List<PrioritizableTest> tests;

	/** Constructor for JSON deserialization. */
	@JsonCreator
	private PrioritizableTestCluster(
			@JsonProperty(CLUSTER_ID_PROPERTY) String clusterId,
			@JsonProperty(TESTS_PROPERTY) List<PrioritizableTest> tests) {
		// The cluster's changed locations are the union of its tests' locations, collected once
		// here and not updated by updateTestsInCluster.
		super(tests.stream().flatMap(test -> test.getChangedMethodLocations().stream()).collect(Collectors.toSet()));

		this.clusterId = clusterId;
		// Copied so the cluster owns its list; updateTestsInCluster changes the copy, not the
		// caller's list.
		this.tests = new ArrayList<>(tests);
	}

	public static PrioritizableTestCluster create(String clusterId, List<PrioritizableTest> tests) {
		return new PrioritizableTestCluster(clusterId, tests);
	}

	public String getClusterId() {
		return clusterId;
	}

	public List<PrioritizableTest> getTests() {
		return Collections.unmodifiableList(tests);
	}

	/** Reset the cluster of tests to represent the given tests. */
	public void updateTestsInCluster(List<PrioritizableTest> tests, Set<MethodId> methodsToTest) {
		this.tests.clear();
		this.tests.addAll(tests);

		// Both caches are cleared so that the duration is summed again on demand and the covered
		// changed methods are rebuilt from the new tests.
		durationInMs = null;
		coveredChangedMethods.clear();

		coveredMethods = this.tests.stream()
				.flatMap(test -> test.getCoveredMethods().stream())
				.collect(Collectors.toSet());

		// Must run after coveredMethods is rebuilt, since it intersects with getCoveredMethods.
		initAdditionallyCoveredMethods(methodsToTest);
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		return tests.stream()
				.flatMap(test -> test.getSelectionReasons().stream())
				.collect(Collectors.toSet());
	}

	/** Obtains the union of all the tests' coverage */
	@Override
	public Set<MethodId> getCoveredMethods() {
		// Computed lazily once; after that only updateTestsInCluster refreshes it, so later
		// changes to the tests' coverage are not seen.
		if (coveredMethods == null) {
			coveredMethods = tests.stream()
					.flatMap(test -> test.getCoveredMethods().stream())
					.collect(Collectors.toSet());
		}
		return coveredMethods;
	}

	@Override
	public Optional<Long> getDurationInMs() {
		// Cached sum over all tests; an empty cluster has a duration of 0.
		if (durationInMs == null) {
			durationInMs = 0L;
			for (PrioritizableTest test : tests) {
				// Tests without a known duration are counted with a fixed default duration
				durationInMs += test.getDurationInMs(10000L);
			}
		}
		return Optional.of(durationInMs);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public String getIdentifier() {
		return clusterId;
	}

	@Override
	public boolean isEmpty() {
		return tests.isEmpty();
	}
}

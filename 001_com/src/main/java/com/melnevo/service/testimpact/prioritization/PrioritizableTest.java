package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testimpact.MethodId;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Represents a single test in the test impact API.
 */
public class PrioritizableTest extends PrioritizableTestBase {

	/**
	 * Serialized as part of the base class state; changing fields of this class or its base needs
	 * a new value to avoid reading old data.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * The uniform path to this test, used to uniquely identify the test for matching it with results from a previous
	 * test run.
	 */
	@JsonProperty("uniformPath")
	private UniformPath uniformPath;

	/**
	 * Derived from the uniform path in the constructor and only kept for the JSON output.
	 */
	@JsonProperty("testName")
	private String testName;

	/** The reason why this test was selected for testing. */
	@JsonProperty("selectionReason")
	private ETestSelectionReason selectionReason;

	/** The test partition this test belongs to. */
	@JsonProperty("partition")
	private String partition;

	/** The number of covered methods in this test. */
	@JsonProperty("coveredMethodCount")
	private int numberOfCoveredMethods = 0;

	/** Constructor for JSON deserialization. */
	@JsonCreator
	public PrioritizableTest() {
		/* data will be filled in from JSON */
	}

	/**
	 * Creates a test with the given uniform path.
	 */
	public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason, String partition) {
		// An empty set is passed both as the changed method locations and as the covered methods,
		// so such a test covers nothing until setCoveredMethods is called.
		this(uniformPath, selectionReason, partition, Collections.emptySet());
	}

	/**
	 * Creates a test with the given uniform path.
	 */
	public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason, String partition,
							 Set<MethodId> changedMethodLocations) {
		super(changedMethodLocations);

		this.uniformPath = uniformPath;
		// Throws if uniformPath is null, so every test built through this constructor has a path.
		this.testName = TestUniformPathUtils.convertCoverageUnitPathToTestName(uniformPath.toString());
		this.selectionReason = selectionReason;
		this.partition = partition;
		// The same set serves as changed method locations and as covered methods; callers replace
		// the covered methods later if they differ.
		setCoveredMethods(changedMethodLocations);
	}

	@JsonGetter("type")
	public UniformPath.EType getUniformPathType() {
		return uniformPath.getType();
	}

	/** Creates a prioritizable test that was selected because it was added or modified by the developer. */
	public static PrioritizableTest createForAddedOrModifiedTest(String partition, UniformPath uniformPath) {
		return new PrioritizableTest(uniformPath, ETestSelectionReason.ADDED_OR_MODIFIED_TEST, partition);
	}

	/** Sets the amount of time this test took in the previous test run. */
	public void setDurationInMs(Long durationInMs) {
		this.durationInMs = durationInMs;
	}

	/** Returns whether the duration for the test is set. */
	public boolean isDurationSet() {
		return durationInMs != null;
	}

	/** Sets the methods that were previously covered by this test. */
	public void setCoveredMethods(Set<MethodId> coveredMethods) {
		this.coveredMethods = coveredMethods;
		// The count is captured here and not refreshed if the given set is changed afterwards, so
		// getNumberOfCoveredMethods can drift from getCoveredMethods.
		this.numberOfCoveredMethods = coveredMethods.size();
	}

	/** Returns the test partition this test belongs to. */
	public String getPartition() {
		return partition;
	}

	/** Obtains the reason why this test was selected for testing. */
	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		// A single test has exactly one reason; clusters return the union of their tests' reasons.
		return Collections.singleton(selectionReason);
	}

	@Override
	public Optional<Long> getDurationInMs() {
		return Optional.ofNullable(durationInMs);
	}

	@Override
	public Set<MethodId> getCoveredMethods() {
		// Null only for tests created for JSON deserialization, where covered methods are not part
		// of the JSON.
		if (coveredMethods == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(coveredMethods);
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return numberOfCoveredMethods;
	}

	/** The uniform path to this test, used to uniquely identify the test for matching it with results from a previous test run. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** See {@link #getUniformPath()}. Simple convenience method. */
	public String getUniformPathString() {
		return uniformPath.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PrioritizableTest that = (PrioritizableTest) o;
		// Identity is path plus partition, so the same test in two partitions counts as two tests.
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(partition, that.partition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, partition);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public String getIdentifier() {
		// Uses the same two fields as equals, so equal tests have equal identifiers.
		return uniformPath + ";" + partition;
	}

	@Override
	public boolean isEmpty() {
		// A single test always counts as one test.
		return false;
	}

}

package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.collections.CompactLines;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Coverage and test information for an executable unit of computation under test (such as a method, a feature, etc.). */
@NullMarked
public class ExecutionUnitInfo {

	/** The name of the uniformPath property. */
	private static final String UNIFORM_PATH_PROPERTY_NAME = "uniformPath";
	/** The name of the result property. */
	private static final String RESULT_PROPERTY_NAME = "result";
	/** The name of the hash property. */
	private static final String HASH_PROPERTY_NAME = "hash";
	/** The name of the duration property. */
	private static final String DURATION_PROPERTY_NAME = "duration";
	/** The name of the coverage property. */
	private static final String COVERAGE_PROPERTY_NAME = "coverage";
	/** The name of the tests property. */
	private static final String TESTS_PROPERTY_NAME = "tests";
	/** The name of the externalLink property. */
	private static final String EXTERNAL_LINK_PROPERTY_NAME = "externalLink";

	/**
	 * The path to the executable unit of computation. It is unique among all execution units and
	 * contains slashes (/) as separators.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY_NAME)
	private String uniformPath;

	/** The cumulative result of all {@link #tests} that were run on this execution unit. */
	@JsonProperty(RESULT_PROPERTY_NAME)
	private @Nullable ETestExecutionResult result;

	/**
	 * A hash that changes whenever the content of the execution unit changes. This does **not**
	 * change when trivial whitespace changes are made.
	 */
	@JsonProperty(HASH_PROPERTY_NAME)
	private @Nullable String hash;

	/** Total duration in seconds. For a single test, this is it's duration. */
	@JsonProperty(DURATION_PROPERTY_NAME)
	private @Nullable Double durationSeconds;

	/**
	 * Maps the paths to all the files that are transitively covered by this test unit and the
	 * coverable lines within those files.
	 */
	@JsonProperty(COVERAGE_PROPERTY_NAME)
	@JsonSerialize(contentUsing = LineRangeSerializer.class)
	@JsonDeserialize(contentUsing = LineRangeDeserializer.class)
	private Map<String, CompactLines> coverage;

	/**
	 * In case of a test(case), the list will contain just itself. In case of a test suite, the
	 * list contains all test cases of the test suite (even transitively). In case of non-test
	 * execution units, the list is empty.
	 */
	@JsonProperty(TESTS_PROPERTY_NAME)
	private final List<TestInfo> tests = new ArrayList<>();

	/** Provides a link to the execution unit (e.g. in Azure DevOps). */
	@JsonProperty(EXTERNAL_LINK_PROPERTY_NAME)
	private @Nullable String externalLink;

	/** Constructor. */
	@JsonCreator
	public ExecutionUnitInfo(
			@JsonProperty(UNIFORM_PATH_PROPERTY_NAME) String uniformPath,
			@JsonProperty(RESULT_PROPERTY_NAME) @Nullable ETestExecutionResult result,
			@JsonProperty(HASH_PROPERTY_NAME) @Nullable String hash,
			@JsonProperty(DURATION_PROPERTY_NAME) @Nullable Double durationSeconds,
			@JsonProperty(COVERAGE_PROPERTY_NAME) @Nullable Map<String, CompactLines> coverage,
			@JsonProperty(TESTS_PROPERTY_NAME) @Nullable List<TestInfo> tests,
			@JsonProperty(EXTERNAL_LINK_PROPERTY_NAME) @Nullable String externalLink) {
		this.uniformPath = uniformPath;
		this.result = result;
		this.hash = hash;
		this.durationSeconds = durationSeconds;
		// Routes through the setter so a missing coverage object in the JSON becomes an empty map,
		// which keeps getCoverage non-null for callers.
		setCoverage(coverage);
		// The tests list is final and created empty, so incoming entries are copied into it; a
		// null or absent list leaves it empty instead of failing.
		if (tests != null) {
			this.tests.addAll(tests);
		}
		this.externalLink = externalLink;
	}

	/**
	 * Convenience constructor for simple cases where coverage and tests must not be null.
	 */
	public ExecutionUnitInfo(String uniformPath, @Nullable ETestExecutionResult result,
							 @Nullable String hash, @Nullable Double durationSeconds,
							 Map<String, CompactLines> coverage, List<TestInfo> tests) {
		// Unlike the JSON constructor, this one leaves externalLink null and stores the given
		// coverage map itself rather than substituting an empty one.
		this.uniformPath = uniformPath;
		this.result = result;
		this.hash = hash;
		this.durationSeconds = durationSeconds;
		// The map is kept as passed, so later changes the caller makes to it show up in this
		// object, and a null argument would break the non-null getter.
		this.coverage = coverage;
		// Throws a NullPointerException when tests is null, since addAll needs a collection.
		this.tests.addAll(tests);
	}

	/** See {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** See {@link #uniformPath}. */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** See {@link #result}. */
	public @Nullable ETestExecutionResult getResult() {
		return result;
	}

	/** See {@link #result}. */
	public void setResult(@Nullable ETestExecutionResult result) {
		this.result = result;
	}

	/** See {@link #hash}. */
	public @Nullable String getHash() {
		return hash;
	}

	/** See {@link #hash}. */
	public void setHash(@Nullable String hash) {
		this.hash = hash;
	}

	/** See {@link #durationSeconds}. */
	public @Nullable Double getDurationSeconds() {
		return durationSeconds;
	}

	/** See {@link #durationSeconds}. */
	public void setDurationSeconds(@Nullable Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** See {@link #coverage}. */
	public Map<String, CompactLines> getCoverage() {
		// Returns the stored map itself, so callers that modify it change this object and its
		// equals and hashCode.
		return coverage;
	}

	/** See {@link #coverage}. */
	public void setCoverage(@Nullable Map<String, CompactLines> coverage) {
		// Null is turned into a fresh empty map so getCoverage never returns null.
		if (coverage == null) {
			this.coverage = new HashMap<>();
			return;
		}
		this.coverage = coverage;
	}

	/** See {@link #tests}. */
	public List<TestInfo> getTests() {
		// The live list is returned; there is no setter, so callers add to or clear it directly.
		return tests;
	}

	/** See {@link #externalLink}. */
	public @Nullable String getExternalLink() {
		return externalLink;
	}

	/** See {@link #externalLink}. */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	// We do not support subclasses, sealed or not
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public final boolean equals(Object o) {
		// The pattern match fails for null, so equals(null) returns false. The method is final, so
		// subclasses cannot break symmetry.
		if (o instanceof ExecutionUnitInfo other) {
			// Comparing the enum with == is enough because each constant has only one instance.
			// The mutable coverage map and tests list take part, so changing them changes the hash
			// code of an object already stored in a hash set.
			return Objects.equals(uniformPath, other.uniformPath) &&
					result == other.result &&
					Objects.equals(hash, other.hash) &&
					Objects.equals(durationSeconds, other.durationSeconds) &&
					Objects.equals(coverage, other.coverage) &&
					Objects.equals(tests, other.tests) &&
					Objects.equals(externalLink, other.externalLink);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same fields as equals, which keeps the two consistent.
		return Objects.hash(uniformPath, result, hash, durationSeconds, coverage, tests, externalLink);
	}
}

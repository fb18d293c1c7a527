/*
 * Carries the options of a test minimization request, bound from query parameters or JSON and
 * persisted as a serializable value. Besides the request fields it can hold an explicit set of
 * tests, which only the JSON form or setTests fills. toTiaRequestOptions turns the options into
 * impact analysis request options, fixing the start commit, prioritization strategy and test
 * filter flags and taking partitions from the explicit tests when those are present.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Test minimization request options that also contains the {@link PartitionAndPath} of the tests that should be
 * considered by the minimization.
 */
@IndexValueClass
public class TestMinimizationRequestOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("endCommit")
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * Ignored by toTiaRequestOptions whenever tests is non-null, because the tests' own partitions
	 * replace it.
	 */
	@JsonProperty("partitions")
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	@JsonProperty("ensureProcessed")
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	@QueryParam("query")
	@JsonProperty("query")
	@Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
	private String query;

	/**
	 * Boxed so it can stay null, e.g. after the no-argument constructor when nothing binds it; the
	 * six-argument constructor takes a primitive and always sets it.
	 */
	@QueryParam("max-exec-time")
	@JsonProperty("maxExecTime")
	@Parameter(description = "The maximum duration of the minimized test suite in milliseconds " +
			"(only relevant for test suite minimization).")
	private Long maxTestSuiteRuntime;

	/**
	 * With the default "(.*)" the first capture group is the whole uniform path, so every test
	 * forms its own cluster; the default applies when the value is bound from the query parameter.
	 */
	@QueryParam("clustering-regex")
	@JsonProperty("clusteringRegex")
	@Parameter(description = "The regex that is used to determine the clustering " +
			"of tests. The first capture group of the regex should match the subset of the test uniform path that " +
			"represents the cluster ID. Tests with the same cluster ID are grouped and prioritized together. If " +
			"left " +
			"empty, each cluster contains exactly one test.")
	@DefaultValue("(.*)")
	private Pattern clusteringRegex;

	/**
	 * Has no query parameter, so it is filled only through JSON or setTests; null means no
	 * explicit test list.
	 */
	@JsonProperty("tests")
	private @Nullable Set<PartitionAndPath> tests;

	@QueryParam("covering-path")
	@JsonProperty("coveringPath")
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	/** Constructor for Jackson and SolmeRio instrumentation. */
	public TestMinimizationRequestOptions() {
	}

	/**
	 * Leaves tests and coveringPath null.
	 */
	public TestMinimizationRequestOptions(UnresolvedCommitDescriptor endCommit, Set<String> partitions,
										  boolean ensureProcessed, String query, long maxTestSuiteRuntime,
										  Pattern clusteringRegex) {
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.ensureProcessed = ensureProcessed;
		this.query = query;
		this.maxTestSuiteRuntime = maxTestSuiteRuntime;
		this.clusteringRegex = clusteringRegex;
	}

	/**
	 * Like the constructor without covering path, but also sets {@link #coveringPath}.
	 */
	public TestMinimizationRequestOptions(UnresolvedCommitDescriptor endCommit, Set<String> partitions,
										  boolean ensureProcessed, String query, long maxTestSuiteRuntime,
										  Pattern clusteringRegex, UniformPath coveringPath) {
		this(endCommit, partitions, ensureProcessed, query, maxTestSuiteRuntime, clusteringRegex);
		this.coveringPath = coveringPath;
	}

	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Long getMaxTestSuiteRuntime() {
		return maxTestSuiteRuntime;
	}

	public Pattern getClusteringRegex() {
		return clusteringRegex;
	}

	public String getQuery() {
		return query;
	}

	public @Nullable Set<PartitionAndPath> getTests() {
		return tests;
	}

	public void setTests(@Nullable Set<PartitionAndPath> tests) {
		this.tests = tests;
	}

	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	/**
	 * Converts these minimization request options to {@link TiaRequestOptions}. If tests are set, their partitions
	 * are used instead of the requested partitions.
	 */
	public TiaRequestOptions toTiaRequestOptions() {
		// Works on a local copy so the stored partitions field is left unchanged.
		Set<String> partitions = this.partitions;
		if (tests != null) {
			// E.g. tests (p1, a), (p1, b), (p2, c) give partitions {p1, p2}; an empty non-null
			// test set gives an empty partition set.
			partitions = tests.stream().map(PartitionAndPath::getPartition).collect(Collectors.toSet());
		}
		// The start commit is always built from null and 0L, so only endCommit comes from the
		// request; the second TiaPartitionsQueryParams argument is true exactly when the chosen
		// partition set is empty.
		return new TiaRequestOptions(new UnresolvedCommitDescriptor(null, 0L), endCommit,
				new TiaPartitionsQueryParams(partitions, partitions.isEmpty()),
				ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_TIME,
				ensureProcessed, new TiaTestFilterQueryParams(false, false, false), maxTestSuiteRuntime,
				coveringPath);
	}

}

package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Represents the general filter options for test impact requests that also contain the generic request params for a
 * minimization query.
 *
 * <p>
 * Contains partitions, end commit, query, clustering regex, covering path and max execution time for a test
 * minimization query. It can be filled from REST query parameters or JSON and converted into
 * {@link TiaRequestOptions}.
 * </p>
 */
public class TestMinimizationRequestOptions implements Serializable {

	/** serial version UID */
	private static final long serialVersionUID = 1L;

	/** see {@link #getEndCommit()} */
	@JsonProperty("endCommit")
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. You can append \"e\" to include the potential external report uploads of the commit. A parameter value that uses all features would be \"master:1601637680000p1e\"", required = true)
	private UnresolvedCommitDescriptor endCommit;

	/** The test coverage partitions to consider. */
	@JsonProperty("partitions")
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	/**
	 * Whether the request should fail if the exact end commit has not been processed yet.
	 */
	@JsonProperty("ensureProcessed")
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	/** see {@link #getQuery()} */
	@QueryParam("query")
	@JsonProperty("query")
	@Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
	private String query;

	/** see {@link #getMaxTestSuiteRuntime()} */
	@QueryParam("max-exec-time")
	@JsonProperty("maxExecTime")
	@Parameter(description = "The maximum duration of the minimized test suite in milliseconds (only relevant for test suite minimization).")
	private Long maxTestSuiteRuntime;

	/** see {@link #getClusteringRegex()} */
	@QueryParam("clustering-regex")
	@JsonProperty("clusteringRegex")
	@Parameter(description = "The regex that is used to determine the clustering of tests."
			+ " The first capture group of the regex should match the subset of the test uniform path"
			+ " that represents the cluster ID."
			+ " Tests with the same cluster ID are grouped and prioritized together."
			+ " If left empty, each cluster contains exactly one test.")
	@DefaultValue("(.*)")
	private Pattern clusteringRegex;

	/**
	 * see {@link #getTests()}
	 */
    @JsonProperty("tests")
    private @Nullable Set<PartitionAndPath> tests;

	/**
	 * see {@link #getCoveringPath()}
	 */
	@QueryParam("covering-path")
	@JsonProperty("coveringPath")
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	/** Creates a new instance. This is only required for POJO serialization. */
	public TestMinimizationRequestOptions() {
		// This is only required for POJO serialization
	}

	/**
	 * @param query
	 *            {@link #query}
	 */
	public TestMinimizationRequestOptions(
			UnresolvedCommitDescriptor endCommit, Set<String> partitions, boolean ensureProcessed,
			String query, long maxTestSuiteRuntime, Pattern clusteringRegex, UniformPath coveringPath) {
		// maxTestSuiteRuntime is a primitive here and is boxed, so this constructor never leaves
		// it null. The no-arg constructor can leave it null.
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.ensureProcessed = ensureProcessed;
		this.query = query;
		this.maxTestSuiteRuntime = maxTestSuiteRuntime;
		this.clusteringRegex = clusteringRegex;
		this.coveringPath = coveringPath;
	}

	/**
	 * @see #endCommit
	 */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/**
	 * {@link #maxTestSuiteRuntime}
	 */
	public Long getMaxTestSuiteRuntime() {
		return maxTestSuiteRuntime;
	}

	/**
	 * {@link #clusteringRegex}
	 */
	public Pattern getClusteringRegex() {
		return clusteringRegex;
	}

	/**
	 * Return a query which must be applied to {@link PrioritizableTest}.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * @see #tests
	 */
	public @Nullable Set<PartitionAndPath> getTests() {
		return tests;
	}

	/**
	 * @see #tests
	 */
	public void setTests(@Nullable Set<PartitionAndPath> tests) {
		this.tests = tests;
	}

	/**
	 * @see #coveringPath
	 */
	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	/**
	 * Converts these options into {@link TiaRequestOptions}. If tests are given, their partitions replace
	 * {@link #partitions}.
	 */
	public TiaRequestOptions toTiaRequestOptions() {
		// The local variable shadows the field, so the field keeps the requested partitions
		// unchanged.
		Set<String> partitions = this.partitions;
		// Given tests override the requested partitions, even if the test set is empty. An empty
		// set then gives an empty partition set.
		if (tests != null) {
			partitions = tests.stream()
					.map(PartitionAndPath::getPartition)
					.collect(Collectors.toSet());
		}
		// The start commit is always timestamp 0 with a null branch. The partition flag is true
		// only when the set is empty. The strategy and the three filter flags are always the same
		// values here.
		return new TiaRequestOptions(
				// fixed placeholder start commit
				new UnresolvedCommitDescriptor(null, 0L),
				endCommit, new TiaPartitionsQueryParams(partitions, partitions.isEmpty()),
				ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_TIME,
				ensureProcessed, new TiaTestFilterQueryParams(false, false, false),
				maxTestSuiteRuntime, coveringPath);
	}
}

package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Options for test impact analysis requests. */
public class TiaRequestOptions implements Serializable {

	/**
	 * Fixed version so serialized options stay readable while fields keep the same shape.
	 */
	private static final long serialVersionUID = 1L;

	/** Name of the baseline query parameter in controllers. */
	public static final String BASELINE_COMMIT_PARAMETER_NAME = "baseline";

	/** Name of the end commit query parameter in controllers. */
	public static final String END_COMMIT_PARAMETER_NAME = "end";

	/** Name of the baseline revision query parameter in controllers. */
	public static final String BASELINE_REVISION_PARAMETER_NAME = "baseline-revision";

	/** Name of the end revision query parameter in controllers. */
	public static final String END_REVISION_PARAMETER_NAME = "end-revision";

	/** Name of the repository query parameter in controllers. */
	private static final String REPOSITORY_PARAMETER_NAME = "repository";

	/** Whether to ensure that the exact end commit has been processed. */
	public static final String ENSURE_PROCESSED_PARAMETER_NAME = "ensure-processed";

	/** Name of the prioritization strategy query parameter in controllers. */
	private static final String PRIORITIZATION_STRATEGY = "prioritization-strategy";

	/** The baseline commit (exclusive). */
	@JsonProperty("baseline")
	@QueryParam(BASELINE_COMMIT_PARAMETER_NAME)
	@Parameter(description = "The baseline commit (exclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"")
	@DefaultValue("1")
	private UnresolvedCommitDescriptor baselineCommit;

	/** The end commit (inclusive). */
	@JsonProperty("end")
	@QueryParam(END_COMMIT_PARAMETER_NAME)
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"")
	private UnresolvedCommitDescriptor endCommit;

	/** The baseline revision (exclusive). */
	@JsonProperty("baselineRevision")
	@QueryParam(BASELINE_REVISION_PARAMETER_NAME)
	@Parameter(description = "The baseline revision (exclusive). If both revision and commit are given, the revision will be preferred.")
	private String baselineRevision;

	/** The end revision (inclusive). */
	@JsonProperty("endRevision")
	@QueryParam(END_REVISION_PARAMETER_NAME)
	@Parameter(description = "The end revision (inclusive). If both revision and commit are given, the revision will be preferred.")
	private String endRevision;

	/** When revisions are given, this indicates the repository. */
	@JsonProperty("repository")
	@QueryParam(REPOSITORY_PARAMETER_NAME)
	@Parameter(description = "When using the revision parameter, this parameter allows to pass a repository name which is used to identify the correct commit in situations where the same revision exists in multiple repositories.")
	private String repository;

	/** Information about used partitions. */
	@BeanParam
	private TiaPartitionsQueryParams partitionInfo;

	/**
	 * When the parameter is absent the framework applies the default strategy name, so the field
	 * is only null when built through the constructor.
	 */
	@JsonProperty("prioritizationStrategy")
	@QueryParam(PRIORITIZATION_STRATEGY)
	@Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("CHEAP_ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	/** Whether to ensure that the exact end commit has been processed. */
	@JsonProperty("ensureProcessed")
	@QueryParam(ENSURE_PROCESSED_PARAMETER_NAME)
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given "
			+ "end commit has not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	/** Filtering options. */
	@BeanParam
	private TiaTestFilterQueryParams testFilterOptions;

	/** Maximum test suite runtime budget for the test selection */
	@QueryParam("max-exec-time")
	@JsonProperty("maxExecTime")
	@Parameter(description = "The upper bound for the predicted test execution duration in milliseconds that the resulting test list should exhibit. All impacted tests that do not fit into this budget will be cut off.")
	private Long maxTestSuiteRuntime;

	/** Scope covering path. */
	@QueryParam("covering-path")
	@JsonProperty("coveringPath")
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	/** Empty constructor. Fields populated by REST framework. */
	public TiaRequestOptions() {
	}

	/** Constructor. */
	public TiaRequestOptions(UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit,
			TiaPartitionsQueryParams partitionInfo, ETestPrioritizationStrategy prioritizationStrategy,
			boolean ensureProcessed, TiaTestFilterQueryParams testFilterOptions, Long maxTestSuiteRuntime,
			UniformPath coveringPath) {
		// The constructor sets no revisions or repository, so descriptors built from such an
		// instance carry null revision parts.
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitionInfo = partitionInfo;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.testFilterOptions = testFilterOptions;
		this.maxTestSuiteRuntime = maxTestSuiteRuntime;
		this.coveringPath = coveringPath;
	}

	/**
	 * Revision and repository are passed alongside the commit; which one wins is decided by the
	 * descriptor, per the parameter text preferring the revision.
	 */
	public CommitAndRevision getBaselineDescriptor() {
		return new CommitAndRevision(baselineCommit, baselineRevision, repository);
	}

	/**
	 * Shares the repository with the baseline descriptor, so both ends must live in the same
	 * repository when revisions are used.
	 */
	public CommitAndRevision getEndDescriptor() {
		return new CommitAndRevision(endCommit, endRevision, repository);
	}

	public TiaPartitionsQueryParams getPartitionInfo() {
		return partitionInfo;
	}

	public ETestPrioritizationStrategy getPrioritizationStrategy() {
		return prioritizationStrategy;
	}

	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}

	public TiaTestFilterQueryParams getTestFilterOptions() {
		return testFilterOptions;
	}

	/**
	 * Null means no runtime budget was given; the value is in milliseconds.
	 */
	public Long getMaxTestSuiteRuntime() {
		return maxTestSuiteRuntime;
	}

	/**
	 * Null means coverage is not restricted to a path.
	 */
	public UniformPath getCoveringPath() {
		return coveringPath;
	}
}

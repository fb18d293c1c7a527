package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains options used for TGA requests in treemap, gap table and trend responses
 * 
 * @see TimeIntervalBasedServiceQueryOptions
 */
public class TgaRequestQueryOptions {

	private static final String MERGE_REQUEST_MODE_PARAMETER_DESCRIPTION = "If this is true, we will compute"
			+ " TGA information based on the methods changed in the history of commit1 but not in the history of commit2."
			+ " This simulates a merge from commit1 to commit2.";

	private static final String MERGE_BASE_KEY_PARAMETER_NAME = "merge-base-cache-key";

	private static final String MERGE_BASE_KEY_PARAMETER_DESCRIPTION = "Optional key into the cache index for merge base calculation. "
			+ "If this is known it can be used to speed up calculation of the merge base.";

	private static final String MERGE_REQUEST_IDENTIFIER_PARAMETER_NAME = "merge-request-identifier";

	private static final String MERGE_REQUEST_IDENTIFIER_PARAMETER_DESCRIPTION = "Optional merge request identifier to retrieve the "
			+ "merge base info. If this is provided it can be used to directly fetch the merge base info from the merge request delta index "
			+ "before trying to calculate the merge base. This is especially required when creating the TgaBranchMergeRequest "
			+ "for an already merged  merge request.";

	public static final String ISSUE_ID_PARAMETER_NAME = "issue-id";

	public static final String MERGE_REQUEST_MODE_PARAMETER_NAME = "merge-request-mode";

	private static final String SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME = "only-executed-methods";

	/**
	 * The special issue value is built from a connector marker and a no-issue token joined by a
	 * pipe; changing either half changes which value selects the commits without an issue link.
	 */
	private static final String ISSUE_ID_PARAMETER_DOC =
			"If this parameter is given and is a valid issue ID, "
					+ "information about all methods changed in the context of this issue ID "
					+ "will be returned. In this case, the baseline parameter is ignored (the baseline is determined "
					+ "automatically for the issue instead). If the special value "
					+ "\"" + "###no-connector###" + "|[no-issue]\" is given, "
					+ "instead all methods that were changed in commits without an issue link "
					+ "between the baseline and end date are returned.";

	private static final String EXECUTION_ONLY_PARAMETER_DOC =
			"If this parameter is given, the service disregards code changes and "
					+ "only assesses execution of methods.";

	/**
	 * If true, the request disregards code changes and only assesses execution of methods.
	 */
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@QueryParam(SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME)
	private boolean showExecutedMethodsOnly;

	/**
	 * The issue ID for which information about changed methods should be returned.
	 */
	@Parameter(description = ISSUE_ID_PARAMETER_DOC)
	@QueryParam(ISSUE_ID_PARAMETER_NAME)
	private String issueId;

	/**
	 * Whether this is a request for a branch merge request.
	 */
	@Parameter(description = MERGE_REQUEST_MODE_PARAMETER_DESCRIPTION)
	@QueryParam(MERGE_REQUEST_MODE_PARAMETER_NAME)
	private boolean mergeRequestMode;

	/**
	 * The uniform path at which the request should focus on.
	 */
	@Parameter(description = "Uniform path at which the request should focus on")
	@DefaultValue("")
	@QueryParam("uniform-path")
	private UniformPath uniformPath;

	/**
	 * The test uniform path for which coverage should be shown. This is an
	 * exclusive alternative to test-query i.e. if given, test-query is ignored.
	 */
	@Parameter(description = "The test uniform path for which coverage should be shown "
			+ "in the treemap. This is an exclusive alternative to "
			+ "test-query i.e. if given, test-query is ignored.")
	@QueryParam("test-uniform-path")
	private UniformPath testUniformPath;

	/**
	 * The test query specifying the tests for which coverage should be shown.
	 * This is an exclusive alternative to test-uniform-path i.e. if
	 * test-uniform-path is given, this parameter is ignored.
	 */
	@Parameter(description = "Test query that determines which coverage should be shown "
			+ "in the treemap. This is an exclusive alternative to "
			+ "test-uniform-path i.e. if test-uniform-path is given, this parameter is ignored.")
	@QueryParam("test-query")
	private String testQuery;

	/**
	 * The identifier to retrieve the cached merge base for the requested merge
	 * request. This can be used to improve the performance of the merge base
	 * calculation.
	 */
	@Parameter(description = MERGE_BASE_KEY_PARAMETER_DESCRIPTION)
	@QueryParam(MERGE_BASE_KEY_PARAMETER_NAME)
	private String mergeBaseCacheKey;

	/**
	 * The merge request identifier to retrieve the merge base info. If this is
	 * provided it can be used to directly fetch the merge base info from the
	 * merge request delta index before trying to calculate the merge base.
	 */
	@Parameter(description = MERGE_REQUEST_IDENTIFIER_PARAMETER_DESCRIPTION)
	@QueryParam(MERGE_REQUEST_IDENTIFIER_PARAMETER_NAME)
	private String mergeRequestIdentifier;

	/**
	 * Jackson needs this no-argument constructor; the fields are then filled from the query
	 * parameters, so they keep their Java defaults (false or null) when absent, except the uniform
	 * path.
	 */
	@JsonCreator
	public TgaRequestQueryOptions() {
		// Empty constructor for initialization by jackson
	}

	/**
	 * Constructor without a merge request identifier.
	 */
	public TgaRequestQueryOptions(boolean showExecutedMethodsOnly,
			String issueId,
			boolean mergeRequestMode, UniformPath uniformPath, String mergeBaseCacheKey) {
		// This constructor leaves the merge request identifier, test uniform path and test query
		// null, so getMergeRequestIdentifier returns null for such options.
		this.showExecutedMethodsOnly = showExecutedMethodsOnly;
		this.issueId = issueId;
		this.mergeRequestMode = mergeRequestMode;
		this.uniformPath = uniformPath;
		this.mergeBaseCacheKey = mergeBaseCacheKey;

	}

	/**
	 * Constructor including the merge request identifier.
	 */
	public TgaRequestQueryOptions(boolean showExecutedMethodsOnly, String issueId,
			boolean mergeRequestMode, UniformPath uniformPath, String mergeBaseCacheKey, String mergeRequestIdentifier) {
		// Same as the shorter constructor, plus the merge request identifier; test uniform path
		// and test query stay null here too.
		this.showExecutedMethodsOnly = showExecutedMethodsOnly;
		this.issueId = issueId;
		this.mergeRequestMode = mergeRequestMode;
		this.uniformPath = uniformPath;
		this.mergeBaseCacheKey = mergeBaseCacheKey;
		this.mergeRequestIdentifier = mergeRequestIdentifier;

	}

	public boolean isShowExecutedMethodsOnly() {
		return showExecutedMethodsOnly;
	}

	public String getIssueId() {
		return issueId;
	}

	/**
	 * The only setter, so the issue ID is the one option that can change after construction.
	 */
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	/**
	 * Reports the merge-request-mode query parameter; false whenever the parameter is absent.
	 */
	public boolean isMergeRequest() {
		return mergeRequestMode;
	}

	public UniformPath getUniformPath() {
		return uniformPath;
	}

	public UniformPath getTestUniformPath() {
		return testUniformPath;
	}

	public String getMergeBaseCacheKey() {
		return mergeBaseCacheKey;
	}

	public MergeRequestIdentifier getMergeRequestIdentifier() {
		// A null or empty string both yield null, so callers only need to check the result for
		// null and never parse an empty identifier.
		if (mergeRequestIdentifier != null && !mergeRequestIdentifier.isEmpty()) {
			return MergeRequestIdentifier.fromString(mergeRequestIdentifier);
		}
		return null;
	}

	public String getTestQuery() {
		return testQuery;
	}

}

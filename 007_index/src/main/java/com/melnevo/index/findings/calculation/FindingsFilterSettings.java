package com.melnevo.index.findings.calculation;

import com.melnevo.index.code_change.UnresolvedBaseline;

import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Parameter holder for findings endpoints; every field is filled from a query parameter of the
 * same request and only read back through the getters.
 */
@NoIndexValueClass
public class FindingsFilterSettings extends BasicFindingsFilterSettings {

	/**
	 * Kept public so that parameters on other endpoints can reuse the same description text.
	 */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION =
			"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data "
					+ "should be provided. This can optionally be prefixed by the name of the branch, followed by "
					+ "a colon.";

	public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

	/**
	 * Public so that callers can refer to the query parameter name without repeating the literal.
	 */
	public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";
	/** {@link #TIMESTAMP_PARAMETER_DESCRIPTION} */
	@QueryParam("t")
	@io.swagger.v3.oas.annotations.Parameter(
			description = FindingsFilterSettings.TIMESTAMP_PARAMETER_DESCRIPTION)
	private UnresolvedCommitDescriptor commit;

	/**
	 * The parameter names are constants because the same strings appear in the QueryParam
	 * annotations, and annotation values must be compile-time constants.
	 */
	private static final String BASELINE_PARAMETER_NAME = "baseline";

	private static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";

	private static final String ONLY_CHANGED_CODE_FINDINGS_PARAMETER_NAME = "only-changed-code-findings";

	private static final String BLACKLIST_RATIONALE_PARAMETER_NAME = "blacklistRationale";

	private static final String CUSTOM_ISSUE_QUERY_PARAMETER_NAME = "custom-issue-query";

	private static final String STORED_ISSUE_QUERY_PARAMETER_NAME = "stored-issue-query";

	/** The name of a stored issue query to be executed. */
	@QueryParam(STORED_ISSUE_QUERY_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "The name of a stored issue query to be executed. If provided, only findings of files which were changed "
					+ "in at least one of the resulting issues are returned.")
	private @Nullable String storedIssueQuery;

	/** A custom issue query to be executed. */
	@QueryParam(CUSTOM_ISSUE_QUERY_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "A custom issue query to be executed. If provided, only findings of files which were changed in at least "
					+ "one of the resulting issues are returned.")
	private @Nullable String customIssueQuery;

	/**
	 * If present, only findings for the spec items in the result of this query are returned.
	 */
	@QueryParam("spec-item-query")
	@io.swagger.v3.oas.annotations.Parameter(
			description = "If this parameter is given, only findings for spec items matching the query are returned.")
	private String specItemQuery;

	/** The baseline name or baseline timestamp, with regards to which the findings shall be filtered. */
	@QueryParam(BASELINE_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "The baseline name or baseline timestamp, with regards to which the findings shall be filtered.")
	private UnresolvedBaseline baseline;

	/**
	 * If present, general findings and such covering the specified qualified location are returned.
	 */
	@QueryParam(FindingsFilterSettings.QUALIFIED_NAME_PARAMETER)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "If this parameter is given, general findings and such covering the specified qualified location are returned.")
	private String qualifiedName;

	/** If this is true, findings in changed code as included as well. Only used if a baseline is provided as well. */
	@QueryParam(CHANGED_CODE_FINDINGS_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "If this is true, findings in changed code as included as well. Only used if a baseline is provided as well.")
	private boolean includeChangedCodeFindings;

	/** If this is true, only findings in changed code are to be shown. Only used if a baseline is provided as well. */
	@QueryParam(ONLY_CHANGED_CODE_FINDINGS_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "If this is true, only findings in changed code are to be shown. Only used if a baseline is provided as well.")
	private boolean onlyChangedCodeFindings;

	/** A pattern to be matched against the rationale for which the findings was tolerated or marked as false positive */
	@QueryParam(BLACKLIST_RATIONALE_PARAMETER_NAME)
	@io.swagger.v3.oas.annotations.Parameter(
			description = "A pattern to be matched against the rationale for which the findings was tolerated or marked as false positive.")
	private Pattern blacklistRationaleFilter;

	/** {@link #TIMESTAMP_PARAMETER_DESCRIPTION} */
	public UnresolvedCommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit for which the findings are filtered. */
	public void setCommit(UnresolvedCommitDescriptor commit) {
		this.commit = commit;
	}

	/**
	 * Null when the request carries no rationale pattern, so callers must check before matching.
	 */
	public Pattern getBlacklistRationaleFilter() {
		return blacklistRationaleFilter;
	}

	/** If this is true, findings in changed code are included as well. Only used if a baseline is provided as well. */
	public boolean isIncludeChangedCodeFindings() {
		return includeChangedCodeFindings;
	}

	/**
	 * If this is true, only findings in changed code are to be shown. Only used if a baseline is provided as well.
	 */
	public boolean isOnlyChangedCodeFindings() {
		return onlyChangedCodeFindings;
	}

	/** {@value #BASELINE_PARAMETER_DESCRIPTION} */
	public UnresolvedBaseline getBaseline() {
		return baseline;
	}

	/** Sets the baseline ({@value #BASELINE_PARAMETER_DESCRIPTION}). */
	public void setBaseline(UnresolvedBaseline baseline) {
		this.baseline = baseline;
	}

	/** @see #QUALIFIED_NAME_PARAMETER */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Null when the request carries no spec item query.
	 */
	public String getSpecItemQuery() {
		return specItemQuery;
	}

	/**
	 * Null unless the request names a custom issue query; restricts findings to files changed by
	 * the resulting issues.
	 */
	public @Nullable String getCustomIssueQuery() {
		return customIssueQuery;
	}

	public @Nullable String getStoredIssueQuery() {
		return storedIssueQuery;
	}
}

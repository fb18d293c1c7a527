package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parameters for tga related to a certain issue.
 */
@ExportToTypeScript
public class IssueTgaParameters {

	/** The name of the boolean parameter to automatically select the issue branch. */
	public static final String AUTO_SELECT_BRANCH_PARAMETER_NAME = "auto-select-branch";

	/** The name of the parameter that defines the issue branch. */
	public static final String BRANCH_PARAMETER_NAME = "branch-name";

	/** The parameter that defines if we also include changes from child issues. */
	public static final String INCLUDE_CHILD_ISSUES_PARAMETER = "include-child-issues";

	/** The doc for the end timestamp issue branch selection parameters. */
	private static final String END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC = "If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately.";

	/** Will select the branch automatically for the associated issue. */
	@JsonProperty("autoSelectBranch")
	@QueryParam(AUTO_SELECT_BRANCH_PARAMETER_NAME)
	@Parameter(description = "Will auto-select the issue branch if set to true. Otherwise, if given, the branchName will be used. As fallback the default branch will be used.")
	@DefaultValue("true")
	private boolean autoSelectBranch;

	/** The branch to calculate TGA for */
	@Nullable
	@JsonProperty("branchName")
	@QueryParam(BRANCH_PARAMETER_NAME)
	@Parameter(description = END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC)
	private String branchName;

	/**
	 * If activated will find changes also introduced by child issues.
	 */
	@JsonProperty("includeChildIssues")
	@QueryParam(INCLUDE_CHILD_ISSUES_PARAMETER)
	@Parameter(description = "Will include changes introduced by child issues.")
	private boolean includeChildIssues;

	/** Constructor needed for JSON deserialization. */
	@JsonCreator
	public IssueTgaParameters() {
	}

	/** Constructor. */
	public IssueTgaParameters(boolean autoSelectBranch, @Nullable String branchName, boolean includeChildIssues) {
		// Values are stored as given; what they mean together is worked out only in
		// isBranchExplicitlySpecified.
		this.autoSelectBranch = autoSelectBranch;
		this.branchName = branchName;
		this.includeChildIssues = includeChildIssues;
	}

	/**
	 * True if a branch is explicitly specified.
	 */
	public boolean isBranchExplicitlySpecified() {
		// Auto-selection overrides any given branch name, so a name only counts when
		// autoSelectBranch is false and the name is neither null nor empty.
		return !autoSelectBranch && !StringUtils.isEmpty(branchName);
	}

	/** Whether child issues should be included in the query */
	public boolean shouldIncludeChildIssues() {
		// For query-bound instances this defaults to false, because the parameter has no
		// DefaultValue.
		return includeChildIssues;
	}

	/** Returns the issue branch name. */
	public String getBranchName() {
		// This may return null, because the field is nullable and nothing here assigns it a
		// default.
		return branchName;
	}

	/** Sets the issue branch name. */
    public void setBranchName(@Nullable String branchName) {
        // Setting a name does not clear autoSelectBranch; if that flag is true, the branch still
        // does not count as explicitly specified.
        this.branchName = branchName;
    }

	/**
	 * Takes the branch of the end commit of the given time interval as issue branch, so that all issues are shown on
	 * that branch, if the end commit names a branch and no issue branch is set yet.
	 */
	public void patchBranchName(TimeIntervalBasedServiceQueryOptions timeIntervalParameters) {
		UnresolvedCommitDescriptor endCommit = timeIntervalParameters.getEndCommit();
		if (StringUtils.isEmpty(branchName) && endCommit != null && endCommit.getBranchName() != null) {
			branchName = endCommit.getBranchName();
			autoSelectBranch = false;
		}
	}
}

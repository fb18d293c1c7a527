package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Stores the configuration of comments included into Jira issues by the
 * {@link JiraIssueUpdateConfiguration}.
 */
@ExportToTypeScript
public class JiraIssueUpdateTgaBranchConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("autoSelectBranch")
	private boolean autoSelectBranch = true;

	@JsonProperty("branchName")
	private @Nullable String branchName = null;

	/** Default constructor for Jackson. */
	public JiraIssueUpdateTgaBranchConfiguration() {
	}

	/** Constructor. */
	public JiraIssueUpdateTgaBranchConfiguration(boolean autoSelectBranch, @Nullable String branchName) {
		this.autoSelectBranch = autoSelectBranch;
		this.branchName = branchName;
	}

	/**
	 * Indicates whether the processor should automatically determine the base branch against which it analyzes the
	 * test-gap.
	 */
	public boolean isAutoSelectBranch() {
		return autoSelectBranch;
	}

	/**
	 * Returns the base branch that the processor uses for test-gap analysis.
	 */
	public @Nullable String getBranchName() {
		return branchName;
	}
}

package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
public class JiraIssueUpdateTgaBranchConfiguration implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Branch auto-selection is on by default and no branch name is set.
	 */
	@JsonProperty
	private boolean autoSelectBranch = true;

	@JsonProperty
	private @Nullable String branchName = null;

	/** This constructor is needed for Json to be used in Melnevo. */
	public JiraIssueUpdateTgaBranchConfiguration() {
		// no-op
	}

	public JiraIssueUpdateTgaBranchConfiguration(boolean autoSelectBranch, @Nullable String branchName) {
		this.autoSelectBranch = autoSelectBranch;
		this.branchName = branchName;
	}

	/**
	 * Flag to indicate if we should automatically select the branch to create tickets in.
	 */
	public boolean isAutoSelectBranch() {
		return autoSelectBranch;
	}

	public @Nullable String getBranchName() {
		return branchName;
	}
}

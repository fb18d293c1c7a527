/*
 * Lists the reasons a commit can be attached to a file, each constant holding a short display name
 * and a longer explanation meant for users. The constructor stores both strings and only the
 * display name has a public getter. ElementHistoryEntry keeps one of these constants as its
 * nullable change entry origin. Two constants, MULTI_REPOSITORY_FORK_TURNED_MERGE and
 * MERGED_REPOSITORIES, share the display name "Multi-Repository Project", so code that must tell
 * them apart has to compare the constants, not the names.
 */
package com.melnevo.index.repository.history;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The motivation for why a commit was included for a certain file. It helps us to provide meaningful explanations to
 * users in the UI.
 */
@IndexValueClass
@ExportToTypeScript
public enum EChangeEntryOrigin {
	/**
	 * Marks the baseline commit: every file present at this commit is included, not just the
	 * changed ones.
	 */
	INITIAL_COMMIT(
			"Initial Commit",
			"This commit is the first commit in the configured analysis time frame for this branch. "
					+ "Therefore, Melnevo needs to include all files in the repository, at the point of this commit,"
					+ " to establish a baseline for the incremental analysis of the following commits."
	),
	REPOSITORY_COMMIT(
			"Repository Commit",
			"This file is part of the analyzed commit from the repository."
	),
	/**
	 * Shares its display name with MERGED_REPOSITORIES; only the explanation and the constant
	 * itself differ.
	 */
	MULTI_REPOSITORY_FORK_TURNED_MERGE(
			"Multi-Repository Project",
			"This is a multi-repository project and this branch occurs in more than one repository. "
					+ "When the same branch is first created in another repository, Melnevo needs to include all "
					+ "files from that repository that are not yet part of the target branch, to ensure no changes "
					+ "are lost."
	),
	MERGED_REPOSITORIES(
			"Multi-Repository Project",
			"This is a multi-repository project and this branch occurs in more than one repository. "
					+ "When there are multiple merges between the source branch and the target branch in the different "
					+ "repositories, Melnevo sometimes needs to include files from other repositories or the source "
					+ "branch, depending on how the merged branch structure looks like, to ensure internal consistency."
	),
	/**
	 * Differs from EXTERNAL_UPLOAD in that the uploaded data belongs to code from before the
	 * analysis time frame and is added to this commit.
	 */
	SKIPPED_EXTERNAL_UPLOADS(
			"Skipped External Uploads",
			"External data for this file (e.g. coverage, metrics) has been changed because data was uploaded to "
					+ "Melnevo for code from before the configured analysis time frame for this branch. "
					+ "To ensure Melnevo does not lose any old, but relevant, external data, it added them to the commit here."
	),
	EXTERNAL_UPLOAD(
			"External Upload",
			"Related data like coverage or findings was changed as part of an external upload, therefore Melnevo "
					+ "includes it here."
	),
	SQUASHED_ARCHITECTURE_CHANGES(
			"Architecture Upload",
			"This architecture was created before the configured analysis time frame for this branch. "
					+ "To keep the architecture available, Melnevo aggregated all previous changes to it here."
	),
	MANUAL_CODE_REVIEW(
			"Manual Code Review",
			"This file had changes in its manual review comments, therefore it is shown as changed here."
	),
	PRE_COMMIT(
			"Pre-Commit Upload",
			"Changes to this file were uploaded as part of a pre-commit analysis in an IDE."
	),
	ISSUE_UPDATE(
			"Issue Update",
			"The issue was updated in this commit."
	);

	/**
	 * Package-private, so code in the same package can read it directly without a getter.
	 */
	final String humanReadableName;
	/**
	 * Package-private and without a getter, unlike the display name.
	 */
	final String explanation;

	/**
	 * The first argument is the display name and the second is the explanation, in the same order
	 * as the constant declarations above.
	 */
	EChangeEntryOrigin(String humanReadableName, String explanation) {
		this.explanation = explanation;
		this.humanReadableName = humanReadableName;
	}

	public String getHumanReadableName() {
		return humanReadableName;
	}
}

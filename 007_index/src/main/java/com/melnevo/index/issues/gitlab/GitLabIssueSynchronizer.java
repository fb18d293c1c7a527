/*
 * Concrete GitLab step that stores each retrieved issue as a plain MelnevoIssue, using only the
 * shared conversion in GitLabSynchronizerBase. It holds the issue index and the issue history
 * index with read-write access and hands them to the base class. The base class uses them for the
 * work item cleanup.
 */
package com.melnevo.index.issues.gitlab;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.wia.MelnevoIssue;

/**
 * Retrieves GitLab issues.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class GitLabIssueSynchronizer extends GitLabSynchronizerBase<MelnevoIssue> {

	/**
	 * Not assigned in this class; returned by getIssueHistoryIndex.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/**
	 * Not assigned in this class; returned by getWorkItemIndex.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/**
	 * Produces a plain MelnevoIssue with no extra conversion beyond the shared base-class
	 * mapping.
	 */
	@Override
	protected MelnevoIssue createIssue(GitLabIssue gitlabIssue, long startTimestamp) {
		return createMelnevoIssue(gitlabIssue, startTimestamp);
	}

	@Override
	protected IIssueHistoryIndex<MelnevoIssue> getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}

}

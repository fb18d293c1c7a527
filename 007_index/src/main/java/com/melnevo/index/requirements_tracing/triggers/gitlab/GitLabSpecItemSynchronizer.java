/*
 * Turns GitLab issues into SpecItems for a requirements-tracing analysis step built on
 * GitLabSynchronizerBase. createIssue starts from the common issue made by createMelnevoIssue and
 * adds the remaining assignees and the issue type's readable name and abbreviation, leaving every
 * link-related list empty. The two getters give the base class the read-write history index and
 * the previous-revision "spec-items" index.
 */
package com.melnevo.index.requirements_tracing.triggers.gitlab;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.gitlab.GitLabSynchronizerBase;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabUser;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.Collections;

/**
 * Fetches {@link SpecItem}s from a GitLab server and stores them in a {@link SpecItemHistoryIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class GitLabSpecItemSynchronizer extends GitLabSynchronizerBase<SpecItem> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	/**
	 * Reads the "spec-items" index as it stood at the previous revision, not the revision being
	 * written; getWorkItemIndex returns it.
	 */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	protected SpecItemIndex previousIssueIndex;

	@Override
	protected SpecItem createIssue(GitLabIssue gitlabIssue, long startTimestamp) {
		MelnevoIssue melnevoIssue = createMelnevoIssue(gitlabIssue, startTimestamp);
		// With assignees a, b and c the list is [b, c]; with zero or one assignee it is empty.
		return new SpecItem(melnevoIssue,
				gitlabIssue.assignees().stream().skip(1).map(GitLabUser::username).toList(),
				// Skip first assignee as it is assigned to melnevoWorkItem#assignee
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				gitlabIssue.issueType().getHumanReadable(), gitlabIssue.issueType().getTypeAbbreviation());
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		return previousIssueIndex;
	}
}

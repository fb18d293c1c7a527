package com.melnevo.index.requirements_tracing.triggers.gitlab;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.gitlab.GitLabWorkItemChangeRetrieverBase;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabUser;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.Collections;

/**
 * {@link IWorkItemChangeRetriever} implementation that retrieves the spec items from GitLab.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class GitLabSpecItemChangeRetriever extends GitLabWorkItemChangeRetrieverBase<SpecItem> {

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.SpecItems();

	@Override
	protected IWorkItemChangeRetrieverStrategy<SpecItem> getStrategy() {
		return changeRetrieverStrategy;
	}

	@Override
	protected SpecItem createIssue(GitLabIssue gitlabIssue, long startTimestamp) {
		MelnevoIssue melnevoIssue = createMelnevoIssue(gitlabIssue, startTimestamp);
		// Builds the spec item from the shared Melnevo issue fields; only the second and later
		// assignees become the extra user list, since skip(1) drops the first. An issue with zero
		// or one assignee gives an empty list. The type name and abbreviation both come from the
		// GitLab issue type.
		return new SpecItem(melnevoIssue,
				gitlabIssue.assignees().stream()
						.skip(1)
						.map(GitLabUser::username).toList(),
				Collections.<String>emptyList(),
				Collections.<String>emptyList(),
				Collections.<String>emptyList(),
				gitlabIssue.issueType().getHumanReadable(),
				gitlabIssue.issueType().getTypeAbbreviation());
	}
}

package com.melnevo.index.issues.gitlab;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.wia.MelnevoIssue;

/**
 * Analysis step, which queries for issue changes in a GitLab project and emits
 * the changes to all live Melnevo index slots.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class GitLabIssueChangeRetriever extends GitLabWorkItemChangeRetrieverBase<MelnevoIssue> {

	/**
	 * Parameter object bound from the step configuration. It is returned by getStrategy and used
	 * by the shared cleanup.
	 */
	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.Issues changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.Issues();

	@Override
	protected IWorkItemChangeRetrieverStrategy<MelnevoIssue> getStrategy() {
		return changeRetrieverStrategy;
	}

	/**
	 * Uses the shared conversion unchanged. Subclasses of the base can return richer issue types
	 * instead.
	 */
	@Override
	protected MelnevoIssue createIssue(GitLabIssue gitlabIssue, long startTimestamp) {
		return createMelnevoIssue(gitlabIssue, startTimestamp);
	}
}

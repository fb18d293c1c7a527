/*
 * Binds the issue pipeline of ExternalAnalysisResultIssueLikeProcessorBase to plain MelnevoIssue
 * results. The base class collects issues in extract and, in persist, compares them with the index
 * returned by getIssueIndex, closes vanished issues and writes history through
 * getIssueHistoryIndex. This subclass supplies the relevant path, the result class and the two
 * indexes.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extracts issues from {@link ExternalAnalysisResultIssues} and persists them in {@link IssueIndex}. */
public class ExternalAnalysisResultIssuesProcessor
		extends ExternalAnalysisResultIssueLikeProcessorBase<MelnevoIssue, ExternalAnalysisResultIssues> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Both conditions must hold, so a code path counts only if its text equals this exact
		// literal; every other code path is skipped.
		return uniformPath.isCodePath() && uniformPath.toString().equals("-csv-issues-");
	}

	@Override
	public Class<ExternalAnalysisResultIssues> getResultClass() {
		return ExternalAnalysisResultIssues.class;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getIssueIndex() {
		return issueIndex;
	}

	@Override
	protected IIssueHistoryIndex<MelnevoIssue> getIssueHistoryIndex() {
		return issueHistoryIndex;
	}
}

/*
 * Returns two fields marked for read-write index access: the issue history index and the issue
 * index, which serves as the work-item index for the generic tracker synchronizer base that this
 * class specializes to MelnevoIssue.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.wia.MelnevoIssue;

/** Base class for synchronizers working on {@link MelnevoIssue}s. */
public abstract class MelnevoIssueSynchronizerBase
		extends IssueTrackerSynchronizerBase<MelnevoIssue> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}
}

package com.melnevo.index.issues.tfs;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;

import java.util.HashSet;
import java.util.Set;

/**
 * @see TfsWorkItemSynchronizerBase
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class TfsWorkItemSynchronizer extends TfsWorkItemSynchronizerBase<MelnevoIssue> {

	/**
	 * Public so that other code can refer to this parameter by name.
	 */
	public static final String INCLUDE_LINKS_PARAMETER = "include-links";

	/*
	 * Indices used by this step
	 */

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/*
	 * This step's parameters
	 */

	/**
	 * The item types that should be added to the synchronization.
	 */
	@StepParameter(value = "item-type", optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	/**
	 * Flag to configure whether links from work items to their parents (and other linked items) should also be
	 * synchronized or not.
	 */
	@StepParameter(value = INCLUDE_LINKS_PARAMETER, optional = true)
	private boolean fetchParentLinks = false;

	/**
	 * The pre-parsed issue is already the needed type here, so it is returned without changes and
	 * the type argument is not used.
	 */
	@Override
	protected MelnevoIssue createIssue(MelnevoIssue preParsedIssue, TfsWorkItem tfsWorkItem, String type) {
		return preParsedIssue;
	}

	@Override
	protected long determineBoundaryTimestamp(long lastScanTimestamp, long startTimestamp, boolean isNew) {
		// If the branch is new, we start on its creation timestamp, otherwise we start on the next timestamp after the
		// previous scan.
		if (isNew) {
			// For a new branch, items changed at its creation time itself must also be included.
			return startTimestamp;
		} else {
			// Adding one millisecond avoids fetching items changed at exactly the last scan
			// timestamp twice.
			return lastScanTimestamp + 1;
		}
	}

	@Override
	protected boolean shouldFetchRelations() {
		// Relations are fetched only if the include-links parameter is set; the default is false.
		return fetchParentLinks;
	}

	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}

	/**
	 * The set stays empty unless the item-type parameter is given.
	 */
	@Override
	protected Set<String> getItemTypes() {
		return itemTypes;
	}
}

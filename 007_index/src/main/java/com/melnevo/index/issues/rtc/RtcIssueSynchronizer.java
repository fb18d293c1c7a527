/*
 * Analysis step that pulls RTC work items changed since a cutoff, passes them through
 * retrieveIssueHistory, and returns the resulting issues to the base synchronizer, which works
 * with the issue and issue-history indexes exposed here. The client, projects, custom fields and
 * field filter are inherited. This class adds the item-type filter, bound from the "item-type"
 * step parameter, and the mapping from a work item to a MelnevoIssue. Service failures during
 * retrieval are rethrown as BugTrackerException.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Fetches issues from RTC and writes them to the
 * {@link IssueIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RtcIssueSynchronizer extends RtcSynchronizerBase<MelnevoIssue> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	@StepParameter(value = "item-type", optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}

	@Override
	protected IssueTrackerSynchronizerBase.WorkItemUpdateResult retrieveUpdatedItems(
			long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		try {
			List<RtcWorkItem> workItems =
					client.fetchModifiedWorkItems(new ArrayList<>(projects),
							Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp), customFields, getItemTypes(),
							additionalFieldFilter, Collections.emptyList());
			// History retrieval gets the original last-scan and start timestamps, not the raised
			// cutoff used for the fetch.
			List<MelnevoIssue> issues = retrieveIssueHistory(workItems, lastScanTimestamp,
					startTimestamp, Collections.emptyList());
			// All issues go into a single result; no other result fields are set here.
			return resultBuilder().addItems(issues).build();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve updated work items", e);
		}
	}

	@Override
	protected MelnevoIssue createIssue(RtcWorkItem workItem, String connectorId,
										 long overrideModificationTimestamp) {
		// Delegates to the static method so the same mapping can be used without a synchronizer
		// instance.
		return createMelnevoIssue(workItem, connectorId, overrideModificationTimestamp);
	}

	/** Creates a new MelnevoIssue from an RTC work item. */
	public static MelnevoIssue createMelnevoIssue(RtcWorkItem workItem, String connectorId,
													  long overrideModificationTimestamp) {
		// Custom attributes come as a pair of lists, with names in the first and values in the
		// second, and both are handed to the issue as they are.
		List<String> additionalFieldNames = workItem.getAllCustomAttributes().getFirstList();
		List<String> additionalFieldValues = workItem.getAllCustomAttributes().getSecondList();
		long modificationTimestamp = workItem.getModificationTimestamp();
		// Only a positive override replaces the work item's own timestamp. An override of 0 keeps
		// the item's time, while an override of 5000 uses 5000.
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}

		Pair<String, String> state = workItem.getState();

		// The id joins the connector id with the work item id as decimal text. The first element
		// of the state pair becomes the issue state, and the issue counts as closed only when the
		// second element equals "closed" exactly; null gives false.
		return new MelnevoIssue(new MelnevoIssueId(connectorId, Long.toString(workItem.getId())),
				workItem.getSummary(), workItem.getOwner(), workItem.getCreator(), workItem.getDescription(),
				workItem.getCreationTimestamp(), modificationTimestamp, state.getFirst(), "closed".equals(state.getSecond()),
				workItem.getHref(), additionalFieldNames, additionalFieldValues, workItem.getParentId());
	}

	@Override
	protected Set<String> getItemTypes() {
		return itemTypes;
	}
}

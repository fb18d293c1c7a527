/*
 * Analysis step that fetches RTC work items modified since a cutoff and converts them into
 * MelnevoIssue objects. retrieveUpdatedItems asks the inherited client for modified items, passes
 * them to the inherited retrieveIssueHistory, and wraps the issues it returns in a result.
 * retrieveIssueHistory calls back into createIssue for each version, which delegates to the static
 * createMelnevoIssue. The item-type filter comes from an optional step parameter.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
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
 * Retrieves changed RTC work items and turns each history version into a MelnevoIssue.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RtcIssueChangeRetriever extends RtcWorkItemChangeRetrieverBase<MelnevoIssue> {

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.Issues changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.Issues();

	@StepParameter(value = ITEM_TYPE_PARAMETER_NAME, optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	@Override
	protected IWorkItemChangeRetrieverStrategy<MelnevoIssue> getStrategy() {
		return changeRetrieverStrategy;
	}

	@Override
	protected WorkItemChangeRetrieverBase.WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
																		long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		try {
			// Uses the later of the two timestamps as the modified-since bound. For example,
			// lastScanTimestamp 1000 and onlyItemsChangedAfterTimestamp 5000 give 5000.
			List<RtcWorkItem> workItems = client.fetchModifiedWorkItems(new ArrayList<>(projects),
					Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp),
					customFields, getItemTypes(), additionalFieldFilter, Collections.emptyList());

			// The history step still receives lastScanTimestamp rather than the larger bound, and
			// an empty link list is passed to each history fetch.
			List<MelnevoIssue> issues = retrieveIssueHistory(workItems, lastScanTimestamp, startTimestamp,
					Collections.emptyList());
			return resultBuilder().addItems(issues).build();

		} catch (ServiceCallException e) {
			// Only a failure of this initial fetch ends up here; history fetch failures are logged
			// and skipped inside retrieveIssueHistory.
			throw new BugTrackerException("Could not retrieve updated work items", e);
		}
	}


	@Override
	protected MelnevoIssue createIssue(RtcWorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		return createMelnevoIssue(workItem, connectorId, overrideModificationTimestamp);
	}

	/**
	 * Creates a MelnevoIssue from an RtcWorkItem.
	 *
	 * @param workItem                     the work item to convert
	 * @param overrideModificationTimestamp if > 0, use this timestamp instead of the work item's modification timestamp
	 */
	public static MelnevoIssue createMelnevoIssue(RtcWorkItem workItem, String connectorId,
											 long overrideModificationTimestamp) {
		// Names and values are the two parallel lists of the same custom-attribute pair.
		final List<String> additionalFieldNames = workItem.getAllCustomAttributes().getFirstList();
		final List<String> additionalFieldValues = workItem.getAllCustomAttributes().getSecondList();

		long modificationTimestamp = workItem.getModificationTimestamp();
		// Any positive override wins. 0 or a negative value keeps the item's own timestamp, and 0
		// is what the two-argument createIssue in the base class passes.
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}
		// The first element of the state pair becomes the issue state. The issue counts as closed
		// only when the second element, the state group, equals "closed".
		Pair<String, String> state = workItem.getState();
		// The issue id combines the connector id with the work item's id in decimal.
		return new MelnevoIssue(new MelnevoIssueId(connectorId, Long.toString(workItem.getId())),
				workItem.getSummary(), workItem.getOwner(), workItem.getCreator(),
				workItem.getDescription(), workItem.getCreationTimestamp(), modificationTimestamp, state.getFirst(),
				CLOSED_STATE_GROUP.equals(state.getSecond()), workItem.getHref(),
				additionalFieldNames, additionalFieldValues, workItem.getParentId());
	}

	@Override
	protected Set<String> getItemTypes() {
		return itemTypes;
	}
}

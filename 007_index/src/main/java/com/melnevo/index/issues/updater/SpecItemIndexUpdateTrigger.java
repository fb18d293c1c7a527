/*
 * Keeps a current work-item index and a timestamped history index in step with the items that the
 * scheduling commit updated or deleted. handleWorkItemUpdates applies deletions first, then
 * updates, and stamps both indexes with the commit's timestamp.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the {@link SpecItemIndex} and {@link SpecItemHistoryIndex} with the work item changes of the scheduling
 * commit.
 */
@SuppressWarnings("unused")
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS, EAnalysisStepParameter.IGNORE_FOR_ROLLBACK})
public class SpecItemIndexUpdateTrigger extends IssueTrackerContentUpdaterBase<SpecItem> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemIndex workItemIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex historyIndex;

	@Override
	protected void handleWorkItemUpdates(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		// One timestamp, read once, dates every history entry and the connector's last change, so
		// they all agree.
		long timestamp = getSchedulingCommit().getTimestamp();
		if (!deletedItemIds.isEmpty()) {
			historyIndex.remove(deletedItemIds, timestamp);
			workItemIndex.removeIssues(deletedItemIds);
		}

		if (!updatedItems.isEmpty()) {
			workItemIndex.setIssues(updatedItems);
			// The key function ignores the item, so each pair gets the same commit timestamp:
			// three updated items give three pairs (timestamp, item).
			var itemsWithTimestamp = updatedItems.stream().collect(PairList.toPairList(ignored -> timestamp,
					Function.identity()
			));
			historyIndex.store(itemsWithTimestamp);
		}
		// This runs even when both lists are empty, so the connector's last-change time still
		// moves to this commit.
		workItemIndex.setLastChange(getConnectorIdentifier(), timestamp);
	}
}

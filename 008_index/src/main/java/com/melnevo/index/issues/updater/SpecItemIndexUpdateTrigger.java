/*
 * Applies the grouped work item updates and deletions of the scheduling commit to the work item
 * index and its history index, all at the commit's timestamp.
 */
package com.melnevo.index.issues.updater;

import static com.melnevo.core.analysis.EAnalysisStepParameter.IGNORE_FOR_ROLLBACK;
import static com.melnevo.core.analysis.EAnalysisStepParameter.MERGE_INPUT_DELTAS;
import static com.melnevo.core.analysis.EIndexAccessMode.READ_WRITE;

import com.melnevo.core.analysis.AnalysisStep;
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
 * {@link ContentUpdaterAnalysisStep} which updates the work item indices when an update for the work item index was
 * triggered.
 */
@AnalysisStep(hints = {MERGE_INPUT_DELTAS, IGNORE_FOR_ROLLBACK})
public class SpecItemIndexUpdateTrigger extends IssueTrackerContentUpdaterBase {

	/** The work item index. */
	@IndexAccess(READ_WRITE)
	private SpecItemIndex workItemIndex;

	/** The work item history index. */
	@IndexAccess(READ_WRITE)
	private SpecItemHistoryIndex historyIndex;

	// Deletions are applied before updates. The connector's last change time is set even when both
	// lists are empty.
	@Override
	protected void handleWorkItemUpdates(List<SpecItem> updatedItems,
										 List<MelnevoIssueId> deletedItemIds) throws StorageException {

		// One timestamp is used for every removal, history entry and the last-change mark.
		long timestamp = getSchedulingCommit().getTimestamp();

		if (!deletedItemIds.isEmpty()) {
			// History entries are removed at the commit timestamp before the items leave the work
			// item index.
			historyIndex.remove(deletedItemIds, timestamp);
			workItemIndex.removeIssues(deletedItemIds);
		}
		if (!updatedItems.isEmpty()) {
			workItemIndex.setIssues(updatedItems);
			// Pairs each updated item with the same timestamp, so items a and b at 42 give (42, a)
			// and (42, b).
			PairList<Long, SpecItem> itemsWithTimestamp =
					updatedItems.stream().collect(PairList.toPairList(ignored -> timestamp, Function.identity()));
			historyIndex.store(itemsWithTimestamp);
		}

		// Records the commit timestamp as the last change for this connector.
		workItemIndex.setLastChange(getConnectorIdentifier(), timestamp);
	}

}

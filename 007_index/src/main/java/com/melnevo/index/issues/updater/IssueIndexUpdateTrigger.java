/*
 * Updates the main work item index and the history index from one batch of updated and deleted
 * items, using the scheduling commit's timestamp for all of them. The trigger only reads that
 * timestamp and hands both injected indices to IssueIndexUpdater. The nested class can also be
 * used on its own with any pair of indices and a connector id.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the main {@link IssueIndexBase} and {@link IIssueHistoryIndex}.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS, EAnalysisStepParameter.IGNORE_FOR_ROLLBACK})
public class IssueIndexUpdateTrigger<T extends MelnevoIssue> extends IssueTrackerContentUpdaterBase<T> {

	// Public so other code can refer to the history index name placeholder used on historyIndex
	// below.
	public static final String WORK_ITEM_HISTORY_INDEX_PLACEHOLDER = "<workItemHistoryIndexNamePlaceholder>";

	@IndexAccess(indexName = "<workItemIndexNamePlaceholder>",
			value = EIndexAccessMode.READ_WRITE) private IssueIndexBase<T> workItemIndex;

	@IndexAccess(indexName = WORK_ITEM_HISTORY_INDEX_PLACEHOLDER,
			value = EIndexAccessMode.READ_WRITE) private IIssueHistoryIndex<T> historyIndex;

	@Override
	protected void handleWorkItemUpdates(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds) throws StorageException {
		// One timestamp from the scheduling commit is used for every removal, store and
		// last-change entry in this batch.
		long timestamp = getSchedulingCommit().getTimestamp();
		new IssueIndexUpdater<>(workItemIndex, historyIndex, getConnectorIdentifier()).updateIndices(updatedItems, deletedItemIds,
				timestamp);
	}

	/** Updates the {@link IssueIndexBase} and {@link IIssueHistoryIndex}. */
	public static class IssueIndexUpdater<T extends MelnevoIssue> {

		private final IssueIndexBase<T> workItemIndex;
		private final IIssueHistoryIndex<T> historyIndex;
		private final String connectorId;

		public IssueIndexUpdater(IssueIndexBase<T> workItemIndex, IIssueHistoryIndex<T> historyIndex, String connectorId) {
			this.workItemIndex = workItemIndex;
			this.historyIndex = historyIndex;
			this.connectorId = connectorId;
		}

		/**
		 * Removes the deleted items from and stores the updated items in both indices, then records the timestamp as the
		 * connector's last change.
		 */
		public void updateIndices(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds, long timestamp)
				throws StorageException {
			// Deletions run before updates, so an id that is both deleted and updated in one call
			// ends up stored.
			if (!deletedItemIds.isEmpty()) {
				historyIndex.remove(deletedItemIds, timestamp);
				workItemIndex.removeIssues(deletedItemIds);
			}

			if (!updatedItems.isEmpty()) {
				workItemIndex.setIssues(updatedItems);
				// Each updated item is paired with the same timestamp, so three items give three
				// pairs (timestamp, item).
				PairList<Long, T> itemsWithTimestamp = updatedItems.stream()
						.collect(PairList.toPairList(ignored -> timestamp, Function.identity()));
				historyIndex.store(itemsWithTimestamp);
			}

			// Runs even when both lists are empty, so every call moves the connector's last change
			// to this timestamp.
			workItemIndex.setLastChange(connectorId, timestamp);
		}
	}

}

package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for the other updater classes. If you make further changes to the design, make sure to also update its
 * companion class {@link TempWorkItemIndexCleaner}.
 */
public abstract class IssueTrackerContentUpdaterBase<T extends MelnevoIssue> extends ChangeProcessorAnalysisStep {

	/**
	 * The reference to the issue index is a dummy here since we need to define proper value for this in implementation
	 * classes.
	 */
	public static final String WORK_ITEM_INDEX_PLACEHOLDER = "<workItemIndexNamePlaceholder>";


	/**
	 * Changes are staged here per commit and removed afterwards by TempWorkItemIndexCleaner, so
	 * this step must only read them.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "temp-spec-items")
	private TempWorkItemIndex tempWorkItemIndex;


	/**
	 * The delta field is never read; it makes changes to the spec item changes index trigger this
	 * step.
	 */
	@DeltaSource(value = SpecItemChangesIndex.class, indexName = "single-specitemchanges")
	private KeyDelta changeDelta;

	public static final String CONNECTOR_ID_PARAMETER = "connector-id";


	/**
	 * This connector id specifies the issue tracker connector using its analysis configuration index id, which is
	 * unique for a repository branch
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;


	public String getConnectorIdentifier() {
		return connectorId;
	}

	/**
	 * Extracts the tracker content changes of the scheduling commit from the temporary index. A work item change can
	 * either be an update or a deletion of a single item.
	 */
	@Override
	public void execute() throws Exception {
		var changes = tempWorkItemIndex.getChangesForCommit(getSchedulingCommit());
		// Subclasses are never called with two empty lists, because the step returns before
		// grouping.
		if (changes.isEmpty()) {
			// otherwise we would do a lot of unnecessary work below for empty updates
			return;
		}

		handleWorkItemChanges(changes);
	}


	private void handleWorkItemChanges(List<TempWorkItemIndex.WorkItemChange> changes) throws StorageException {
		var groupedWorkItemChanges = IssueTrackerContentUpdaterBase.<T>groupChangesIntoUpdatesAndDeletions(changes);
		handleWorkItemUpdates(groupedWorkItemChanges.updatedItems(), groupedWorkItemChanges.deletedItemIds());
	}

	/**
	 * Splits the {@link TempWorkItemIndex.WorkItemChange} into two lists, one per change type (i.e., update and delete).
	 */
	public static <T extends MelnevoIssue> GroupedWorkItemChanges<T> groupChangesIntoUpdatesAndDeletions(
			List<TempWorkItemIndex.WorkItemChange> changes) {
		// Both lists keep the input order, and a single work item may appear in both if it has
		// both kinds of change.
		List<T> updatedItems = new ArrayList<>();
		List<MelnevoIssueId> deletedItemIds = new ArrayList<>();
		for (TempWorkItemIndex.WorkItemChange change : changes) {
			switch (change.getChangeType()) {
				case UPDATE:
					// The cast is unchecked, so an item of the wrong subtype fails only later,
					// where it is used as T.
					@SuppressWarnings("unchecked") T updatedItem = (T) change.getUpdatedItem();
					updatedItems.add(updatedItem);
					break;
				case DELETION:
					deletedItemIds.add(change.getWorkItemId());
					break;
				// Change types other than UPDATE and DELETION abort the whole step instead of
				// being skipped.
				default:
					throw new UnsupportedOperationException("Unexpected value: " + change.getChangeType());
			}
		}
		return new GroupedWorkItemChanges<>(updatedItems, deletedItemIds);
	}

	/** Called with the parsed updates to work items from the delta. */
	protected abstract void handleWorkItemUpdates(List<T> updatedItems,
			List<MelnevoIssueId> deletedItemIds) throws StorageException;


	/**
	 * work item changes grouped by type (i.e. we have one list of updates and one list of work items that were deleted
	 * from the database)
	 */
	public record GroupedWorkItemChanges<T extends MelnevoIssue>(List<T> updatedItems,
																   List<MelnevoIssueId> deletedItemIds) {

	}

}

package com.melnevo.index.issues.updater;

import static com.melnevo.core.analysis.EIndexAccessMode.READ_ONLY;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.index.requirements_tracing.index.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.WorkItemUpdate;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class of {@link ContentUpdaterAnalysisStep}s which trigger on changes of the work item index. */
public abstract class IssueTrackerContentUpdaterBase extends ContentUpdaterAnalysisStep {

	/**
	 * Source of the work item changes read for the scheduling commit's timestamp.
	 */
	@IndexAccess.Dynamic(READ_ONLY)
	private SpecItemRepositoryIndex specItemRepositoryIndex;

	/** The delta of the {@link SpecItemChangesIndex} relative to the preceding commit */
	@DeltaSource.Dynamic(SpecItemChangesIndex.class)
	private KeyDelta changeDelta;

	/** The identifier of the work item connector that provides the updates */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** See {@link #CONNECTOR_ID_PARAMETER} */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** See {@link #connectorId}. */
	public String getConnectorIdentifier() {
		// May be null when the step was configured without this parameter.
		return connectorId;
	}

	/**
	 * Reads the changes recorded for the scheduling commit's timestamp. When there are none, the
	 * subclass hook is never called, so nothing is written, not even a last-change time.
	 */
	@Override
	public void execute() throws Exception {
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		List<WorkItemChange<SpecItem>> changes = specItemRepositoryIndex.getChanges(schedulingCommit.getTimestamp());
		if (changes.isEmpty()) {
			return;
		}

		handleWorkItemChanges(changes);
	}

	/**
	 * Splits the changes into updates and deletions and passes both to the subclass in one call.
	 */
	private void handleWorkItemChanges(List<WorkItemChange<SpecItem>> changes) throws StorageException {
		GroupedWorkItemChanges<SpecItem> groupedWorkItemChanges = groupChangesIntoUpdatesAndDeletions(changes);

		handleWorkItemUpdates(groupedWorkItemChanges.updatedItems(), groupedWorkItemChanges.deletedItemIds());
	}

	/**
	 * Groups the given collection of work item changes into two separate lists: One list containing all updated and one
	 * containing all deleted work items.
	 */
	public static <T extends MelnevoIssue> GroupedWorkItemChanges<T> groupChangesIntoUpdatesAndDeletions(
			List<WorkItemChange<T>> changes) {
		// Both lists keep the input order, and duplicates are not merged. The switch has no
		// default, so it relies on WorkItemUpdate and WorkItemDeletion being the only kinds of
		// change; a change that is neither will not compile here.
		List<T> updatedItems = new ArrayList<>();
		List<MelnevoIssueId> deletedItemIds = new ArrayList<>();
		for (WorkItemChange<T> change : changes) {
			switch (change) {
				case WorkItemUpdate<T> update -> updatedItems.add(update.getUpdatedItem());
				case WorkItemDeletion<T> deletion -> deletedItemIds.add(deletion.getWorkItemId());
			}
		}
		return new GroupedWorkItemChanges<>(updatedItems, deletedItemIds);
	}

	/** Subclasses should handle updates and deletions of work items here in their specialized way. */
	protected abstract void handleWorkItemUpdates(List<SpecItem> updatedItems,
												  List<MelnevoIssueId> deletedItemIds) throws StorageException;

	/**
	 * Simple DTO for updates & deletions of work items
	 *
	 * @param <T> The type of work items updated
	 */
	public record GroupedWorkItemChanges<T extends MelnevoIssue>(List<T> updatedItems,
																   List<MelnevoIssueId> deletedItemIds) {
	}

}

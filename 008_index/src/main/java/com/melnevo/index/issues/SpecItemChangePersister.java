/*
 * Turns the work item changes recorded for the current scheduling commit into repository change
 * entries and adds them to the spec item changes index. An update becomes an add or an edit,
 * depending on whether the item existed in the previous revision of the spec item index. A
 * deletion becomes a delete, using the path the item had in that previous revision. When spec item
 * analysis is enabled and the commit yields at least one entry, the first code commit index is
 * updated, and if that reports true, external data triggers are scheduled after the step.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.index.requirements_tracing.index.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.WorkItemUpdate;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NullMarked;

/**
 * Persists the work items retrieved by a {@link WorkItemChangeRetrieverBase}
 * into the Melnevo index.
 */
@NullMarked
public class SpecItemChangePersister extends ChangePersisterAnalysisStep {

	/** The Step parameter to enable or disable the analysis. */
	public static final String SPEC_ITEM_ANALYSIS_ENABLED_PARAMETER = "spec-item-analysis-enabled";

	/**
	 * Used only to warn about deletions of items unknown in the previous revision.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private SpecItemRepositoryIndex specItemRepositoryIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private SpecItemChangesIndex changesIndex;

	/**
	 * Reads the state before this commit, which is what allows ADD to be told from EDIT and a
	 * deleted item's path to be recovered.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private SpecItemIndex specItemIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	@StepParameter(value = SPEC_ITEM_ANALYSIS_ENABLED_PARAMETER, optional = true)
	private boolean specItemAnalysisEnabled = false;

	@SuppressWarnings("unchecked")
	@Override
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception {
		// Only the changes stored for the scheduling commit's timestamp are read, so each run
		// persists exactly one commit's worth of changes.
		List<WorkItemChange<SpecItem>> workItemChanges = specItemRepositoryIndex
				.getChanges(getSchedulingCommit().getTimestamp());
		List<RepositoryChangeEntry> changes = buildRepositoryChangeEntries(workItemChanges);
		changesIndex.addChangedFiles(changes);
		// Changes are added to the index before the first-commit check, so they are persisted
		// whether or not triggers are scheduled.
		if (isFirstSpecItemCodeCommitOnBranch(changes)) {
			return List.of(new IPostTriggerAction.ScheduleExternalDataTriggers());
		}
		return Collections.emptyList();
	}

	private boolean isFirstSpecItemCodeCommitOnBranch(List<RepositoryChangeEntry> changes) throws StorageException {
		// The conditions short-circuit, so insertCodeCommit, which writes to the index, only runs
		// when analysis is enabled and the commit produced entries.
		return specItemAnalysisEnabled && !changes.isEmpty() && firstCodeCommitIndex
				.insertCodeCommit(getSchedulingCommit());
	}

	private List<RepositoryChangeEntry> buildRepositoryChangeEntries(List<WorkItemChange<SpecItem>> workItemChanges)
			throws StorageException {
		// Deletions of unknown items yield an empty Optional and are dropped, so the result can be
		// shorter than the input.
		List<RepositoryChangeEntry> changes = new ArrayList<>(workItemChanges.size());
		for (WorkItemChange<SpecItem> workItemChange : workItemChanges) {
			buildRepositoryChangeEntry(workItemChange).ifPresent(changes::add);
		}
		return changes;
	}

	private Optional<RepositoryChangeEntry> buildRepositoryChangeEntry(WorkItemChange<SpecItem> workItemChange)
			throws StorageException {
		String revision;
		ERepositoryChangeType changeType;
		UniformPath path;

		switch (workItemChange) {
		case WorkItemUpdate<SpecItem> update -> {
			MelnevoIssue updatedItem = update.getUpdatedItem();
			// The revision is the item's update timestamp as text, so entries for the same item
			// differ by time of change.
			revision = String.valueOf(updatedItem.getUpdated());
			changeType = determineRepositoryChangeType(updatedItem);
			path = updatedItem.getUniformPath();
		}
		case WorkItemDeletion<SpecItem> deletion -> {
			revision = String.valueOf(deletion.getDeletionTimestamp());
			changeType = ERepositoryChangeType.DELETE;

			// A deleted item no longer carries its own path, so the path is taken from the item as
			// it was in the previous revision.
			SpecItem previousIssue = specItemIndex.getIssue(deletion.getWorkItemId());
			// Such a deletion is skipped with a warning and does not produce an entry.
			if (previousIssue == null) {
				LOGGER.atWarn().log("Cannot delete not present issue {} at {}",
						deletion.getWorkItemId(), getSchedulingCommit());
				return Optional.empty();
			}
			path = previousIssue.getUniformPath();
		}
		default -> throw new MatchException(null, null);
		}

		return Optional.of(new RepositoryChangeEntry(path, revision, changeType, getSchedulingCommit(),
				EChangeEntryOrigin.ISSUE_UPDATE));
	}

	private ERepositoryChangeType determineRepositoryChangeType(MelnevoIssue item) throws StorageException {
		// Defaults to ADD and switches to EDIT only when the item already exists in the previous
		// revision.
		ERepositoryChangeType changeType = ERepositoryChangeType.ADD;

		if (specItemIndex.getIssue(item.getId()) != null) {
			changeType = ERepositoryChangeType.EDIT;
		}
		return changeType;
	}
}

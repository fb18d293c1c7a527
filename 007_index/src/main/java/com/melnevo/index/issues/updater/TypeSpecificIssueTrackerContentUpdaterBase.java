package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for issue tracker content updaters that can be limited to specific work item types. If you make further
 * changes to the design, make sure to also update its companion class {@link TempWorkItemIndexCleaner}.
 */
public abstract class TypeSpecificIssueTrackerContentUpdaterBase<T extends SpecItem> extends
		IssueTrackerContentUpdaterBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INCLUDED_TYPES_STEP_PARAMETER_NAME = "includedTypes";

	/**
	 * The index name is replaced per implementation, and the previous revision is read because
	 * deleted items are gone from the current one.
	 */
	@IndexAccess(indexName = IssueTrackerContentUpdaterBase.WORK_ITEM_INDEX_PLACEHOLDER, value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	protected IssueIndexBase<T> previousIssueIndex;

	/**
	 * Allows to limit the updater to specific work item types. In case the list of types is empty, all types are
	 * included.
	 */
	@StepParameter(value = INCLUDED_TYPES_STEP_PARAMETER_NAME, optional = true)
	private final Set<String> includedTypes = new HashSet<>();

	@Override
	protected final void handleWorkItemUpdates(List<T> updatedItems,
			List<MelnevoIssueId> deletedItemIds) throws StorageException {
		final List<T> typeFilteredUpdatedItems;
		final List<MelnevoIssueId> typeFilteredDeletedItemIds;

		// With no configured types, both lists pass through unchanged, and no previous-revision
		// lookups are made.
		if (includedTypes.isEmpty()) {
			typeFilteredUpdatedItems = updatedItems;
			typeFilteredDeletedItemIds = deletedItemIds;
		} else {
			typeFilteredUpdatedItems = updatedItems.stream().filter(this::isTypeIncluded).toList();
			typeFilteredDeletedItemIds = new ArrayList<>(deletedItemIds.size());
			for (MelnevoIssueId deletedItemId : deletedItemIds) {
				// The type of a deleted item is known only from its state before the deletion.
				T issue = previousIssueIndex.getIssue(deletedItemId);
				if (issue == null) {
					// Without the previous item its type is unknown, so the deletion is skipped
					LOGGER.warn("Could not find previous item for deleted item id {}", deletedItemId);
				} else if (isTypeIncluded(issue)) {
					typeFilteredDeletedItemIds.add(deletedItemId);
				}
			}
		}
		handleTypeFilteredWorkItemUpdates(typeFilteredUpdatedItems, typeFilteredDeletedItemIds);
	}

	protected abstract void handleTypeFilteredWorkItemUpdates(List<T> typeFilteredUpdatedItems,
			List<MelnevoIssueId> typeFilteredDeletedItemIds) throws StorageException;

	private boolean isTypeIncluded(T item) {
		MelnevoIssueTypeInfo typeInfo = item.getTypeInfo();
		// Items without type information are always excluded once a type filter is set.
		if (typeInfo == null) {
			return false;
		}
		// A type matches by its full name or by its abbreviation, so either form may be
		// configured.
		return includedTypes.contains(typeInfo.getType()) || includedTypes.contains(typeInfo.getTypeAbbreviation());
	}
}

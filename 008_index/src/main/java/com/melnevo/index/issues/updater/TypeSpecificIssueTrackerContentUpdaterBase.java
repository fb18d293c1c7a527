package com.melnevo.index.issues.updater;

import static com.melnevo.core.analysis.EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY;

import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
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
 * {@link IssueTrackerContentUpdaterBase} subclass that excludes work item types not present in the
 * {@link #includedTypes} parameter from being handled by the given subclass.
 */
public abstract class TypeSpecificIssueTrackerContentUpdaterBase extends IssueTrackerContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the step parameter that contains the included work item types. Access via {@link #includedTypes}. */
	public static final String INCLUDED_TYPES_STEP_PARAMETER_NAME = "includedTypes";

	/** The work item index of the previous state. */
	@IndexAccess(PREVIOUS_REVISION_READ_ONLY)
	protected SpecItemIndex previousIssueIndex;

	/**
	 * Only work items of the {@link MelnevoIssueTypeInfo} types contained in this parameter will be handled. Each
	 * entry is matched against the type and the type abbreviation of a work item.
	 */
	@StepParameter(value = INCLUDED_TYPES_STEP_PARAMETER_NAME, optional = true)
	private final Set<String> includedTypes = new HashSet<>();

	/**
	 * An empty type set disables filtering and passes both lists through unchanged. Otherwise
	 * updates are filtered by their own type, while deletions, which carry only an id, are
	 * filtered by the type the item had in the previous revision's index.
	 */
	@Override
	protected final void handleWorkItemUpdates(List<SpecItem> updatedItems,
									   List<MelnevoIssueId> deletedItemIds) throws StorageException {
		List<SpecItem> typeFilteredUpdatedItems;
		List<MelnevoIssueId> typeFilteredDeletedItemIds;
		if (includedTypes.isEmpty()) {
			typeFilteredUpdatedItems = updatedItems;
			typeFilteredDeletedItemIds = deletedItemIds;
		} else {
			typeFilteredUpdatedItems = updatedItems.stream().filter(this::isTypeIncluded).toList();
			typeFilteredDeletedItemIds = new ArrayList<>(deletedItemIds.size());
			for (MelnevoIssueId deletedItemId : deletedItemIds) {
				SpecItem issue = previousIssueIndex.getIssue(deletedItemId);
				// A deleted id with no previous item cannot be typed, so it is logged and dropped
				// rather than passed on.
				if (issue == null) {
					LOGGER.warn("Could not find previous item for deleted item id {}", deletedItemId);
					continue;
				}
				if (isTypeIncluded(issue)) {
					typeFilteredDeletedItemIds.add(deletedItemId);
				}
			}
		}

		handleTypeFilteredWorkItemUpdates(typeFilteredUpdatedItems, typeFilteredDeletedItemIds);
	}

	/**
	 * Handles all updates that are included because its type is included in {@link #includedTypes}.
	 */
	protected abstract void handleTypeFilteredWorkItemUpdates(List<SpecItem> updatedItems,
															  List<MelnevoIssueId> deletedItemIds)
			throws StorageException;

	/**
	 * An item without type info never matches. Otherwise an entry in the set may match either the
	 * full type or its abbreviation.
	 */
	private boolean isTypeIncluded(SpecItem item) {
		MelnevoIssueTypeInfo typeInfo = item.getTypeInfo();
		if (typeInfo == null) {
			return false;
		}
		return includedTypes.contains(typeInfo.getType())
				|| includedTypes.contains(typeInfo.getTypeAbbreviation());
	}
}

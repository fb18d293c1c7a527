/*
 * Resolves the spec item delta against the spec item index and hands subclasses the changed items
 * together with the ids of deleted ones. execute resolves the delta first. It then loads the added
 * or changed keys as items, turns the deleted keys into issue ids, and calls performUpdate once
 * with both lists.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contains the general index access and delta handling for updating other indices based on a {@link SpecItemIndex}.
 */
public abstract class IssueUpdaterBase extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SpecItemIndex specItemIndex;

	@DeltaSource(SpecItemIndex.class)
	private KeyDelta delta;

	/**
	 * The delta holds only keys, so the items themselves are fetched from the index by their
	 * internal ids.
	 */
	private List<SpecItem> getUpdatedItems(KeyDelta resolvedDelta) throws StorageException {
		List<String> changedKeys = resolvedDelta.getAddedOrChangedKeysAsStrings();
		return specItemIndex.getIssuesForInternalIds(changedKeys);
	}

	private List<MelnevoIssueId> getDeletedItemIds(KeyDelta resolvedDelta) {
		List<String> deletedKeys = resolvedDelta.getDeletedKeysAsStrings();
		// Deleted keys can no longer be looked up in the index, so only ids built from the key
		// strings are passed on.
		return deletedKeys.stream().map(MelnevoIssueId::fromInternalId).collect(Collectors.toList());
	}

	@Override
	public void execute() throws Exception {
		// Both getters below read this one resolved delta.
		KeyDelta resolvedDelta = specItemIndex.resolveDelta(delta);

		performUpdate(getUpdatedItems(resolvedDelta), getDeletedItemIds(resolvedDelta));
	}

	/** Performs the update of this index with the given updated and deleted items. */
	protected abstract void performUpdate(List<SpecItem> updatedItems,
										  List<MelnevoIssueId> deletedItemIds) throws Exception;
}

/*
 * Persists, per spec item internal id, a sorted list of the code references that point at the
 * item, on a compressed, branched value index. Updates are incremental: for each spec item that
 * needs one, stored references from the updated uniform paths are replaced by the new ones, and an
 * item left with no references is deleted. Every update also writes a marker key with an empty
 * list. The read methods pass straight through to the underlying value index.
 */
package com.melnevo.index.issue_reference;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to store references from source code to spec items.
 */
@Index(name = SpecItemCodeReferenceIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SpecItemCodeReferenceIndex implements IProjectIndex {

	// Backing store keyed by spec item internal id, holding serializable reference lists.
	private final ValueIndex<ArrayList<SpecItemCodeReference>> delegate;

	public static final String INDEX_NAME = "spec-item-code-reference";

	/**
	 * Key that is written with an empty list on every update to mark that this index has been filled.
	 */
	public static final String NON_EMPTY_KEY = "##non-empty##";

	public SpecItemCodeReferenceIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Updates code references for the given spec item ids and returns a set of removed spec item ids.
	 * Stored references located in one of the updated uniform paths are replaced by the given ones.
	 */
	public Set<String> updateSpecItemCodeReferences(
			Set<String> updatedUniformPaths,
			List<MelnevoIssueId> specItemIdsThatNeedUpdate,
			Map<MelnevoIssueId, ArrayList<SpecItemCodeReference>> specItemCodeReferencesBySpecItemId) throws StorageException {
		// Removals are applied before writes; the returned set holds the internal ids whose
		// entries were deleted.
		SpecItemCodeReferenceIndexUpdate update =
				calculateSpecItemCodeReferencesUpdate(updatedUniformPaths,
						specItemIdsThatNeedUpdate,
						specItemCodeReferencesBySpecItemId);
		delegate.removeValues(update.requirementIdsToRemove);
		// The marker is added after the update is computed, so it is written on every call, even
		// when nothing else changes.
		update.entriesToBeUpdated.add(NON_EMPTY_KEY, new ArrayList<>());
		delegate.setValues(update.entriesToBeUpdated);
		return new HashSet<>(update.requirementIdsToRemove);
	}

	private SpecItemCodeReferenceIndexUpdate calculateSpecItemCodeReferencesUpdate(
			Set<String> updatedUniformPaths,
			List<MelnevoIssueId> specItemIdsThatNeedUpdate,
			Map<MelnevoIssueId, ArrayList<SpecItemCodeReference>> specItemCodeReferencesBySpecItemId) throws StorageException {

		SpecItemCodeReferenceIndexUpdate update = new SpecItemCodeReferenceIndexUpdate();

		// Stored lists are read by internal id and zipped with the ids by position; a null second
		// value means nothing is stored for that id.
		List<Pair<MelnevoIssueId, ArrayList<SpecItemCodeReference>>> changedSpecItemCodeReferences =
				CollectionUtils.zip(specItemIdsThatNeedUpdate, delegate.getValues(specItemIdsThatNeedUpdate
						.stream().map(MelnevoIssueId::getInternalId).toList()));

		for (Pair<MelnevoIssueId, ArrayList<SpecItemCodeReference>> pair: changedSpecItemCodeReferences) {
			MelnevoIssueId specItemId = pair.getFirst();
			ArrayList<SpecItemCodeReference> specItemCodeReferences = pair.getSecond();
			ArrayList<SpecItemCodeReference> updatedSpecItemCodeReferences =
					specItemCodeReferencesBySpecItemId.get(specItemId);

			// With nothing stored, the new list is taken as it is; if that list is also null or
			// empty, the id goes to the removal list.
			if (specItemCodeReferences == null) {
				update.setNewSpecItemReferences(specItemId, updatedSpecItemCodeReferences);
				continue;
			}

			// Drops stored references from updated paths, then appends the new ones. Example:
			// stored [A in p1, B in p2], updated paths {p1} and new [C] give [B, C] before
			// sorting; with no new references the result is [B].
			specItemCodeReferences.removeIf(specItemCodeReference -> updatedUniformPaths
					.contains(specItemCodeReference.getUniformPath()));
			if (!CollectionUtils.isNullOrEmpty(updatedSpecItemCodeReferences)) {
				specItemCodeReferences.addAll(updatedSpecItemCodeReferences);
			}
			update.setNewSpecItemReferences(specItemId, specItemCodeReferences);
		}

		return update;
	}

	public List<ArrayList<SpecItemCodeReference>> getSpecItemCodeReferences(
			List<String> specItemIds)
			throws StorageException {
		return delegate.getValues(specItemIds);
	}

	public Map<String, ArrayList<SpecItemCodeReference>> getSpecItemCodeReferencesBySpecItemIds(
			Collection<String> specItemIds)
			throws StorageException {
		return delegate.getValuesByKeys(specItemIds);
	}

	public ArrayList<SpecItemCodeReference> getSpecItemCodeReferences(
			String specItemId)
			throws StorageException {
		return delegate.getValue(specItemId);
	}

	public PairList<String, ArrayList<SpecItemCodeReference>> getAllSpecItemCodeReferencesBySpecItemIds()
			throws StorageException {
		return delegate.getAllEntries();
	}

	// Writes the list directly, without sorting it, without the marker key, and without deleting
	// the key when the list is empty.
	public void setSpecItemCodeReferences(String specItemId, ArrayList<SpecItemCodeReference> specItemCodeReferences)
			throws StorageException {
		delegate.setValue(specItemId, specItemCodeReferences);
	}

	/**
	 * Holds the changes needed for the {@link SpecItemCodeReferenceIndex} on its update.
	 */
	private static class SpecItemCodeReferenceIndexUpdate {

		private final PairList<String, ArrayList<SpecItemCodeReference>> entriesToBeUpdated = new PairList<>();
		private final List<String> requirementIdsToRemove = new ArrayList<>();

		/**
		 * A null or empty list schedules the id for removal; any other list is sorted in place by
		 * the reference order and queued for writing under the internal id.
		 */
		private void setNewSpecItemReferences(
				MelnevoIssueId specItemId,
				ArrayList<SpecItemCodeReference> specItemCodeReferences) {
			if (CollectionUtils.isNullOrEmpty(specItemCodeReferences)) {
				requirementIdsToRemove.add(specItemId.getInternalId());
				return;
			}
			specItemCodeReferences.sort(SpecItemCodeReference::compareTo);
			entriesToBeUpdated.add(specItemId.getInternalId(), specItemCodeReferences);
		}
	}

}

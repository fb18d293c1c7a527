package com.melnevo.index.repository;

import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index structure that stores issue IDs for a list of finding IDs. */
@Index(name = "finding-issue-mapping-index", options = EStorageOption.NO_ROLLBACK)
public class FindingIssuesMappingIndex implements IProjectIndex {

	private final ValueIndex<HashSet<MelnevoIssueId>> delegate;

	/** Creates a new index. */
	public FindingIssuesMappingIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Associates the given findings with a set of issue IDs, in addition to the issue IDs already stored for them.
	 *
	 * @param findingIds
	 *            The finding IDs for which the issue IDs are stored.
	 * @param issueIds
	 *            The new issue IDs to store. May be empty.
	 */
	public void storeFindingIssueMapping(List<String> findingIds, Collection<MelnevoIssueId> issueIds)
			throws StorageException {
		PairList<String, HashSet<MelnevoIssueId>> valuesToWrite = new PairList<>();

		// getValues returns one entry per finding ID in the same order, with null where nothing is
		// stored, so index i pairs with findingIds.get(i).
		List<@Nullable HashSet<MelnevoIssueId>> existingValues = delegate.getValues(findingIds);
		for (int i = 0; i < findingIds.size(); i++) {
			if (existingValues.get(i) == null) {
				valuesToWrite.add(findingIds.get(i), new HashSet<>(issueIds));
			} else {
				// Copies the stored set before adding, so the instance returned by the store is
				// never mutated in place.
				HashSet<MelnevoIssueId> entries = new HashSet<>(existingValues.get(i));
				entries.addAll(issueIds);
				valuesToWrite.add(findingIds.get(i), entries);
			}
		}
		// Writes all findings in one batch; a finding whose stored set is empty and issueIds empty
		// is rewritten as an empty set.
		delegate.setValues(valuesToWrite);
	}

	/**
	 * Retrieves the issue IDs that are associated to the given finding IDs. Note that a special case needs to be taken
	 * into account: It is allowed to store an empty issue ID set for a finding ID. In this case, this method would
	 * handle this case as if no entry for that finding ID was found in the store.
	 */
	public Set<MelnevoIssueId> getIssuesForFindingIds(List<String> findingIds) throws StorageException {
		Set<MelnevoIssueId> result = new HashSet<>();
		if (findingIds.isEmpty()) {
			return result;
		}

		// Null and empty stored sets both contribute nothing, so an empty mapping reads the same
		// as a missing one.
		for (@Nullable HashSet<MelnevoIssueId> issueIds : delegate.getValues(findingIds)) {
			if (issueIds != null) {
				result.addAll(issueIds);
			}
		}

		return result;
	}

}

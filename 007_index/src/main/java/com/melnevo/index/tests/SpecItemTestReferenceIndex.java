/*
 * Keeps a two-way mapping between spec item ids and test references (partition and path) in two
 * value indexes over one store, each under its own prefix. One maps a spec item id to its tests,
 * and the other maps a test reference string to the spec item ids naming it. Adding merges into
 * both sides, and setting writes both sides with no merge function. Removing finds the affected
 * spec items through the reverse index, strips the deleted tests from them, removes items left
 * empty and rewrites the rest through setTestReferences. Each write touches both indexes so that
 * they stay in step.
 */
package com.melnevo.index.tests;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/** Indexes test references for specification items */
@Index(name = SpecItemTestReferenceIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SpecItemTestReferenceIndex implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "spec-item-test-reference";

	// These prefixes are given to the two delegating stores built in the constructor, one for each
	// direction.
	private static final String PREFIX_SPEC_ITEM = "spec-item";
	private static final String PREFIX_TEST_REFERENCE = "test-reference";
	// Maps a spec item id to the set of tests that verify it.
	private final ValueIndex<HashSet<PartitionAndPath>> delegateIndexBySpecItem;

	// Maps a test reference's toString form to the set of spec item ids that reference it.
	private final ValueIndex<HashSet<String>> delegateIndexByTestReference;

	public SpecItemTestReferenceIndex(IStore store) {
		this.delegateIndexBySpecItem = ValueIndex.forSerializable(new DelegatingPartitionStore(store, PREFIX_SPEC_ITEM));
		this.delegateIndexByTestReference = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, PREFIX_TEST_REFERENCE));
	}

	/** Adds an additional test reference for a given spec item id */
	@VisibleForTesting
	public void addTestReference(String specItemId, Set<PartitionAndPath> testReferences) throws StorageException {
		// Unions with any stored set; for example, stored {t1} plus added {t2} gives {t1, t2}.
		delegateIndexBySpecItem.setOrMergeValue(specItemId, new HashSet<>(testReferences),
				(existing, added) -> CollectionUtils.unionSet(existing, added));

		// Gives one pair per test, each with a singleton set of this spec item id, so the merge
		// adds the item to that test's stored set.
		PairList<String, HashSet<String>> byTestReferences = new PairList<>();
		testReferences.forEach(testReference -> byTestReferences.add(testReference.toString(),
				new HashSet<>(Collections.singleton(specItemId))));
		delegateIndexByTestReference.setOrMergeValues(byTestReferences,
				(existing, added) -> CollectionUtils.unionSet(existing, added));
	}

	/**
	 * Sets all verified test cases of a commit. This method should be called when
	 * indexing a new commit.
	 */
	public void setTestReferences(Map<MelnevoIssueId, Set<PartitionAndPath>> verifiedTestsBySpecItem)
			throws StorageException {
		// Builds both directions in one pass over the input.
		PairList<String, HashSet<PartitionAndPath>> bySpecItems = new PairList<>();
		Map<String, HashSet<String>> byTestReferences = new HashMap<>();
		for (MelnevoIssueId specItemId : verifiedTestsBySpecItem.keySet()) {
			HashSet<PartitionAndPath> partitionAndPaths = new HashSet<>(verifiedTestsBySpecItem.get(specItemId));
			bySpecItems.add(specItemId.toString(), partitionAndPaths);
			// Uses merge because several spec items can name the same test: A→{t1} and B→{t1} give
			// t1→{A, B}.
			partitionAndPaths.forEach(partitionAndPath -> byTestReferences.merge(partitionAndPath.toString(),
					new HashSet<>(Collections.singleton(specItemId.toString())),
					(existing, added) -> CollectionUtils.unionSet(existing, added)));

		}
		// Unlike addTestReference, no merge function is passed for either index.
		delegateIndexBySpecItem.setValues(bySpecItems);
		delegateIndexByTestReference.setValues(PairList.fromMap(byTestReferences));
	}

	/**
	 * List of test cases that verify the spec item (can be optional). Empty if
	 * item id was not stored
	 */
	public @NonNull ArrayList<PartitionAndPath> getTestReference(String specItemId) throws StorageException {
		// An id that was never stored yields null, which becomes an empty list.
		return new ArrayList<>(
				Objects.requireNonNullElse(delegateIndexBySpecItem.getValue(specItemId), new HashSet<>()));
	}

	/**
	 * Maps spec item ids to list of test cases that verify it (can be optional).
	 */

	public List<HashSet<PartitionAndPath>> getTestReferences(List<String> specItemIds) throws StorageException {
		return new ArrayList<>(delegateIndexBySpecItem.getValues(specItemIds));
	}

	/**
	 * Returns Map of id's and their Test Reference as a HashSet
	 */
	public Map<String, HashSet<PartitionAndPath>> getTestReferencesWithSpecItemIds(List<String> specItemIds)
			throws StorageException {
		return delegateIndexBySpecItem.getValuesByKeys(specItemIds);
	}

	/**
	 * Removes test cases from index.
	 */
	public void removeTestReferences(Collection<PartitionAndPath> deletedPartitionAndPaths) throws StorageException {
		// Reverse-index keys are the toString forms; the set drops duplicate inputs.
		Set<String> testReferencesToDelete = deletedPartitionAndPaths.stream().map(PartitionAndPath::toString)
				.collect(Collectors.toSet());
		// Tests with no reverse entry give null and are skipped. An id can appear more than once
		// if its item referenced several deleted tests.
		List<String> affectedSpecItemIds = delegateIndexByTestReference
				.getValues(new ArrayList<>(testReferencesToDelete)).stream().filter(Objects::nonNull)
				.flatMap(HashSet::stream).toList();
		delegateIndexByTestReference.removeValues(testReferencesToDelete);

		Map<MelnevoIssueId, Set<PartitionAndPath>> entriesToReplace = new HashMap<>();
		Set<String> specItemsToDelete = new HashSet<>();
		// Loads the current test sets of the affected items, which the helper then trims.
		Map<String, HashSet<PartitionAndPath>> affectedEntries = delegateIndexBySpecItem
				.getValuesByKeys(affectedSpecItemIds);

		// Tries every deleted test against every affected item; the helper ignores tests that an
		// item does not hold.
		for (String key : affectedEntries.keySet()) {
			for (PartitionAndPath deletedPartitionAndPath : deletedPartitionAndPaths) {
				computeEntriesToReplaceIfKeyNeedsToBeDeleted(affectedEntries, entriesToReplace, specItemsToDelete,
						deletedPartitionAndPath, key);
			}
		}
		// Items whose test sets became empty are dropped from the forward index.
		delegateIndexBySpecItem.removeValues(new ArrayList<>(specItemsToDelete));
		// Rewrites the trimmed items, which also writes reverse entries for the tests they still
		// hold.
		setTestReferences(entriesToReplace);
	}

	// Trims one deleted test from one item. If the key is already marked for deletion, the call
	// does nothing. If the key is already being trimmed, the call keeps working on that same set.
	// Example: item A holds {t1, t2}, and t1 and t2 are deleted. The first call leaves {t2} to
	// replace. The second call empties the set, marks A for deletion and drops it from the
	// replacements.
	private static void computeEntriesToReplaceIfKeyNeedsToBeDeleted(
			Map<String, HashSet<PartitionAndPath>> affectedEntries,
			Map<MelnevoIssueId, Set<PartitionAndPath>> entriesToReplace, Set<String> keysToDelete,
			PartitionAndPath deletedPartitionAndPath, String key) {
		Set<PartitionAndPath> storedPartitionsAndPaths;
		if (keysToDelete.contains(key)) {
			return;
		}
		// The set stored here is the same object that later calls keep changing.
		if (entriesToReplace.containsKey(MelnevoIssueId.fromInternalId(key))) {
			storedPartitionsAndPaths = entriesToReplace.get(MelnevoIssueId.fromInternalId(key));
		} else {
			HashSet<PartitionAndPath> partitionAndPaths = affectedEntries.get(key);
			// The key has no stored value, so there is nothing to trim.
			if (partitionAndPaths == null) {
				return;
			}
			storedPartitionsAndPaths = partitionAndPaths;
			if (!storedPartitionsAndPaths.contains(deletedPartitionAndPath)) {
				return;
			}
		}
		// This removal changes the set loaded from the index directly, with no copy.
		storedPartitionsAndPaths.remove(deletedPartitionAndPath);
		if (storedPartitionsAndPaths.isEmpty()) {
			keysToDelete.add(key);
			entriesToReplace.remove(MelnevoIssueId.fromInternalId(key));
		} else {
			entriesToReplace.put(MelnevoIssueId.fromInternalId(key), storedPartitionsAndPaths);
		}
	}
}

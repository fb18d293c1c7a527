package com.melnevo.index.tests.extractor;

import com.melnevo.index.resource.path_lookup.IPathLookupIndex;
import com.melnevo.index.resource.path_lookup.PathLookupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Lookup table that maps normalized and reversed lookup strings (of test implementations) to the uniform paths of the test
 * elements.
 */
@Index(name = "test-path-lookup", options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED,
		EStorageOption.ABBREVIATE_STRINGS})
public class TestPathLookupIndex implements IPathLookupIndex {

	private final ValueIndex<List<String>> delegate;

	/** Creates a new index in the given store. */
	public TestPathLookupIndex(IStore store) {
		this.delegate = ValueIndex.forStringListWithAbbreviation(store);
	}

	/**
	 * Stores the given pairs of uniform path (to the test element) and uniform lookup string (of the test implementation) while
	 * reversing the lookup string.
	 */
	public void addPaths(PairList<String, String> uniformPathsAndLookupStrings) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (Pair<String, String> uniformPathsAndLookupString : uniformPathsAndLookupStrings) {
			// The key is the normalized, reversed lookup string, so different test elements
			// sharing one implementation end up under the same key.
			String reversedPath = PathLookupUtils.normalizeAndReversePathEnsureEnding(uniformPathsAndLookupString.getSecond());
			pairs.add(reversedPath, PathLookupUtils.stripLeadingSlash(uniformPathsAndLookupString.getFirst()));
		}
		// Pairs are grouped by key first, so one key gets a single list. An existing list is
		// merged as a set union, so re-adding a path never duplicates it, though list order is not
		// kept.
		delegate.setOrMergeValues(PairList.fromMap(pairs.groupedByFirst()),
				(oldEntries, newEntries) -> new ArrayList<>(CollectionUtils.unionSet(oldEntries, newEntries)));

	}

	/**
	 * Removes the given pairs of uniform path (to the test element) and uniform lookup string (of the test implementation) while
	 * reversing the lookup string. In case the test element is the last element mapping to the lookup string, the entry is entirely
	 * removed. Otherwise, only the test element is removed.
	 */
	public void removePaths(PairList<String, String> uniformPathsAndLookupStrings) throws StorageException {
		List<String> reversedLookupStrings = CollectionUtils.map(uniformPathsAndLookupStrings.getSecondList(),
				PathLookupUtils::normalizeAndReversePathEnsureEnding);

		// Values are read once up front and come back in the same order as the keys, so index i of
		// previousValues belongs to index i of reversedLookupStrings.
		List<List<String>> previousValues = delegate.getValues(reversedLookupStrings);
		CCSMAssert.isTrue(uniformPathsAndLookupStrings.size() == reversedLookupStrings.size(),
				"List must have equal length");

		// Maps lookupStrings to TestPathsToUpdate
		Map<String, List<String>> entriesToUpdate = new HashMap<>();
		// Lookup keys of entries which should be removed entirely
		List<String> entriesToDelete = new ArrayList<>();

		for (int i = 0; i < uniformPathsAndLookupStrings.size(); i++) {
			String reversedLookupString = reversedLookupStrings.get(i);

			// If we already updated entries for this lookup string, we use these updates
			List<String> prevTestPaths = entriesToUpdate.get(reversedLookupString);
			// A key seen earlier in this batch must reuse the already shrunk list. Otherwise a
			// second removal for the same key would start from the stored list again and bring
			// back the first removed path.
			if (prevTestPaths == null) {
				// Else we use existing prev values as entries may have more than one test element
				prevTestPaths = previousValues.get(i);
			}

			// If there are no previous paths, noop as the path was probably already deleted previously
			if (prevTestPaths != null) {
				String testPathToRemove = uniformPathsAndLookupStrings.getFirst(i);
				// Remove test path from previous test paths if necessary - no-op if already removed
				if (prevTestPaths.remove(testPathToRemove)) {
					// Further updates should use the shrinked list
					entriesToUpdate.put(reversedLookupString, prevTestPaths);
				}
				// Delete entry entirely if there are no tests left
				if (prevTestPaths.isEmpty()) {
					// A key whose list becomes empty also stays in entriesToUpdate, so deletion
					// has to happen after the write below. If the key is removed twice in one
					// batch, it appears twice in this list.
					entriesToDelete.add(reversedLookupString);
				}
			}
		}

		// Updates are written before removals, so empty lists written here are then deleted.
		// Swapping the two calls would leave empty entries behind.
		delegate.setValues(PairList.fromMap(entriesToUpdate));
		delegate.removeValues(entriesToDelete);
	}

	@Override
	public PairList<String, String> getEntries() throws StorageException {
		PairList<String, String> result = new PairList<>();
		// Each stored list is flattened to one pair per value, so a key with three test paths
		// yields three pairs.
		delegate.getAllEntries().forEach((key, valueArray) -> valueArray.forEach(value -> result.add(key, value)));
		return result;
	}

	@VisibleForTesting
	public PairList<String, ? extends List<String>> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}
}

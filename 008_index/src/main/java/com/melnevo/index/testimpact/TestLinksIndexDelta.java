/*
 * Immutable record wrapping an IndexDelta with string keys, built by TestLinksIndex.resolveDelta
 * from the store's string keys. size and split delegate to the wrapped delta, and split rewraps
 * each chunk. combine merges later deltas of this same type so that the most recent add or delete
 * of a key wins. The remaining accessors expose the added, deleted and combined key lists.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Delta of the {@link TestLinksIndex}, as produced by its delta resolving function. Wraps an {@link IndexDelta} of
 * the added or changed and deleted test uniform paths.
 */
@IndexValueClass
public record TestLinksIndexDelta(IndexDelta<String> indexDeltaDelegate) implements IIndexDelta {

	public TestLinksIndexDelta(Collection<String> addedOrChanged,
			Collection<String> deleted) {
		this(new IndexDelta<>(addedOrChanged, deleted));
	}

	public int size() {
		return indexDeltaDelegate.size();
	}

	public @Unmodifiable List<TestLinksIndexDelta> split(int maxDeltaSize) {
		return indexDeltaDelegate.split(maxDeltaSize).stream().map(TestLinksIndexDelta::new).toList();
	}

	@Override
	public TestLinksIndexDelta combine(Collection<? extends IIndexDelta> deltas) {
		// Aggregation starts from this delta's keys in sets, so duplicates collapse and the list
		// order is not kept.
		Set<String> aggregatedAddedOrChanged = new HashSet<>(getAddedOrChangedKeysAsStrings());
		Set<String> aggregatedDeleted = new HashSet<>(getDeletedKeysAsStrings());
		for (IIndexDelta delta : deltas) {
			if (delta instanceof TestLinksIndexDelta testLinksIndexDelta) {
				// Example: this delta adds "t1" and a later one deletes it, so "t1" leaves the
				// added set and ends up deleted only; applying the deltas in sequence gives the
				// same result.
				CollectionUtils.removeAll(aggregatedAddedOrChanged, testLinksIndexDelta.getDeletedKeysAsStrings());
				CollectionUtils.removeAll(aggregatedDeleted, testLinksIndexDelta.getAddedOrChangedKeysAsStrings());
				aggregatedAddedOrChanged.addAll(testLinksIndexDelta.getAddedOrChangedKeysAsStrings());
				aggregatedDeleted.addAll(testLinksIndexDelta.getDeletedKeysAsStrings());
			} else {
				// Mixing delta types is rejected, and the whole combine fails on the first foreign
				// delta.
				throw new IllegalArgumentException(
						"Unexpected delta type '" + delta.getClass() + "', expected '" + TestLinksIndexDelta.class
								+ "'");
			}
		}
		return new TestLinksIndexDelta(aggregatedAddedOrChanged, aggregatedDeleted);
	}

	/** Return delta with keys mapped to String. */
	public IndexDelta<String> asLogDelta() {
		return indexDeltaDelegate.asLogDelta();
	}

	public UnmodifiableList<String> getAddedOrChangedKeysAsStrings() {
		return indexDeltaDelegate.getAddedOrChangedKeys();
	}

	public UnmodifiableList<String> getDeletedKeysAsStrings() {
		return indexDeltaDelegate.getDeletedKeys();
	}

	public List<String> getAllKeysAsStrings() {
		// A key that is both added and deleted appears once in the result.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings()));
	}

	public static TestLinksIndexDelta empty() {
		return new TestLinksIndexDelta(IndexDelta.empty());
	}
}

package com.melnevo.core.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Delta based on {@link StorageKey}s, sorted in their natural order.
 */
@IndexValueClass
public final class KeyDelta extends IndexDelta<StorageKey> {

	/**
	 * Subclass of IndexDelta that always sorts its keys in their natural order, ignoring any
	 * comparator passed to create.
	 */
	private static final long serialVersionUID = 1L;

	/** Empty delta */
	private static final KeyDelta EMPTY = new KeyDelta(Collections.emptyList(), Collections.emptyList());

	/** Constructor. */
	public KeyDelta(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted) {
		super(addedOrChanged, deleted, Comparator.naturalOrder());
	}

	/** Creates an empty delta. */
	public static KeyDelta empty() {
		// The shared instance can be returned safely because a delta has unmodifiable lists and is
		// never changed after construction.
		return EMPTY;
	}

	/** Combines the given deltas to a new one. */
	public static KeyDelta combineDeltas(Collection<KeyDelta> deltas) {
		// Starting from the empty delta means the result contains exactly what the given deltas
		// contribute. An empty collection gives an empty KeyDelta.
		return EMPTY.combine(deltas);
	}

	/** Aggregates the given deltas to a new one. */
	public static KeyDelta aggregateDeltas(Collection<KeyDelta> deltas) {
		// With the empty delta as the start, the order of the given collection decides which of a
		// later add or delete of the same key wins.
		return EMPTY.aggregate(deltas);
	}

	/** Returns the added/changed keys as list of byte arrays. */
	public List<byte[]> getAddedOrChangedKeysAsBytes() {
		return CollectionUtils.map(getAddedOrChangedKeys(), StorageKey::getKey);
	}

	/** Returns the added or changed keys as list of strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(getAddedOrChangedKeys());
	}

	/** Returns the deleted keys as list of byte arrays. */
	public List<byte[]> getDeletedKeysAsBytes() {
		return CollectionUtils.map(getDeletedKeys(), StorageKey::getKey);
	}

	/** Returns the deleted keys as list of strings. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(getDeletedKeys());
	}

	/** Returns a list of all keys in the delta, as strings. */
	public List<String> getAllKeysAsStrings() {
		// Going through a set drops a key that appears in both lists, and the order of the
		// returned list is not defined.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings()));
	}

	/** Returns a list of the given {@link StorageKey StorageKeys} as strings. */
	private static List<String> asStrings(List<StorageKey> storageKeys) {
		return CollectionUtils.map(storageKeys, StorageKey::getAsString);
	}

	/** Creates a new delta from the given input. */
	public static KeyDelta fromStrings(Collection<String> addedOrChanged, Collection<String> deleted) {
		return new KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
	}

	/** Converts the given collection of strings to storage keys. */
	private static Collection<StorageKey> convertToStorageKeys(Collection<String> paths) {
		Collection<StorageKey> storageKeys = new ArrayList<>();
		for (String path : paths) {
			storageKeys.add(new StorageKey(path));
		}
		return storageKeys;
	}

	/** {@inheritDoc} */
	@Override
	public List<KeyDelta> split(int maxDeltaSize) {
		// This cast holds because create always builds a KeyDelta and createNewInstance asserts
		// the class. Only a delta that is not split returns this same KeyDelta.
		return (List<KeyDelta>) super.split(maxDeltaSize);
	}

	/** {@inheritDoc} */
	@Override
	public KeyDelta combine(Collection<? extends IIndexDelta> deltas) {
		return (KeyDelta) super.combine(deltas);
	}

	/** {@inheritDoc} */
	@Override
	public KeyDelta aggregate(Collection<? extends IIndexDelta> deltas) {
		return (KeyDelta) super.aggregate(deltas);
	}

	/** {@inheritDoc} */
	@Override
	protected IndexDelta<StorageKey> create(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted,
			@Nullable Comparator<StorageKey> comparator) {
		// The comparator argument is ignored, because the constructor always uses natural order.
		return new KeyDelta(addedOrChanged, deleted);
	}
}

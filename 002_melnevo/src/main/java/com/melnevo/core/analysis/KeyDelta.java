package com.melnevo.core.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A key delta is a {@link IndexDelta} of type {@link StorageKey} that contains convenience methods and operations
 * that work especially well for such an index delta. Compared to a normal {@link IndexDelta}, this variation is
 * sorted by default, using the natural order of {@link StorageKey}.
 */
@IndexValueClass
public final class KeyDelta extends IndexDelta<StorageKey> {

	private static final long serialVersionUID = 1L;

	/**
	 * A single shared instance is safe because its lists are unmodifiable.
	 */
	private static final KeyDelta EMPTY = new KeyDelta(Collections.emptyList(), Collections.emptyList());

	public KeyDelta(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted) {
		super(addedOrChanged, deleted, Comparator.naturalOrder());
	}

	/** Returns an empty key delta. */
	public static KeyDelta empty() {
		return EMPTY;
	}

	/**
	 * Combines all deltas into one delta.
	 * <p>
	 * An aggregated delta may contain fewer keys than the sum of all given deltas, e.g. if several deltas add or delete
	 * the same keys.
	 *
	 * @see IndexDelta#combine(Collection)
	 */
	public static KeyDelta combineDeltas(Collection<KeyDelta> deltas) {
		// Combining into the empty instance yields a KeyDelta holding only the given deltas' keys;
		// mixing in other delta types throws IllegalArgumentException.
		return EMPTY.combine(deltas);
	}

	public List<byte[]> getAddedOrChangedKeysAsBytes() {
		return CollectionUtils.map(getAddedOrChangedKeys(), StorageKey::getKey);
	}

	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(getAddedOrChangedKeys());
	}

	public List<byte[]> getDeletedKeysAsBytes() {
		return CollectionUtils.map(getDeletedKeys(), StorageKey::getKey);
	}

	public List<String> getDeletedKeysAsStrings() {
		return asStrings(getDeletedKeys());
	}

	/** Returns the union of the keys stored in added or changed and the deleted keys collections. */
	public List<String> getAllKeysAsStrings() {
		// Duplicates are removed by the set union and its order is not guaranteed to be sorted.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings()));
	}

	/** Maps all storage keys as strings. */
	private static List<String> asStrings(List<StorageKey> storageKeys) {
		return CollectionUtils.map(storageKeys, StorageKey::getAsString);
	}

	/**
	 * Creates a {@link KeyDelta} from the given collections of strings.
	 */
	@SuppressWarnings("unused")
	public static KeyDelta fromStrings(Collection<String> addedOrChanged, Collection<String> deleted) {
		return new KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
	}

	private static Collection<StorageKey> convertToStorageKeys(Collection<String> paths) {
		Collection<StorageKey> storageKeys = new ArrayList<>();
		for (String path : paths) {
			storageKeys.add(new StorageKey(path));
		}
		return storageKeys;
	}

	@Override
	public List<KeyDelta> split(int maxDeltaSize) {
		// The cast holds because create always returns KeyDelta and split returns this instance
		// when no splitting is needed.
		return (List<KeyDelta>) super.split(maxDeltaSize);
	}

	@Override
	public KeyDelta combine(Collection<? extends IIndexDelta> deltas) {
		return (KeyDelta) super.combine(deltas);
	}

	@Override
	protected IndexDelta<StorageKey> create(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted,
			@Nullable Comparator<StorageKey> comparator) {
		// The given comparator is ignored because KeyDelta always sorts by natural order.
		return new KeyDelta(addedOrChanged, deleted);
	}

}

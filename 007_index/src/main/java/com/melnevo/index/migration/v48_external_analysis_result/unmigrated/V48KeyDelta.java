package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This class describes a delta for a set of keys. Such a delta may either be the addition of new keys, the
 * removal of old keys, or both and hence is comprised out of two lists: One list of keys that is either
 * new or changed, and one list of keys that have been deleted.
 */
public class V48KeyDelta implements Serializable {
    /** serial version UID */
    private static final long serialVersionUID = 1;

    /** The keys that have been added or changed. */
    private final List<V48StorageKey> addedOrChanged = new ArrayList<>();

    /** The keys that have been deleted. */
    private final List<V48StorageKey> deleted = new ArrayList<>();

    /** Constructor. The given keys must not be null. */
    public V48KeyDelta(Collection<V48StorageKey> addedOrChanged, Collection<V48StorageKey> deleted) {
        // The arguments are copied, so later changes to the given collections do not affect this
        // delta. A null argument throws.
        this.addedOrChanged.addAll(addedOrChanged);
        this.deleted.addAll(deleted);
    }

    /** Returns the added or changed keys. */
    public UnmodifiableList<V48StorageKey> getAddedOrChangedKeys() {
        return CollectionUtils.asUnmodifiable(addedOrChanged);
    }

    /** Returns the added or changed keys as strings. */
    public List<String> getAddedOrChangedKeysAsStrings() {
        return asStrings(addedOrChanged);
    }

    /** Returns the deleted keys. */
    public UnmodifiableList<V48StorageKey> getDeletedKeys() {
        return CollectionUtils.asUnmodifiable(deleted);
    }

    /** Returns the deleted keys as strings. */
    public List<String> getDeletedKeysAsStrings() {
        return asStrings(deleted);
    }

    /** Returns all keys (added or changed and deleted ones) as strings. */
    public List<String> getAllKeysAsStrings() {
        // The union drops duplicates, so a key in both lists appears once, and the order of the
        // result is not fixed.
        return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings()));
    }

    /**
     * The strings keep the order of the given list.
     */
    private static List<String> asStrings(List<V48StorageKey> storageKeys) {
        List<String> result = new ArrayList<>();
        for (V48StorageKey storageKey : storageKeys) {
            result.add(storageKey.getAsString());
        }
        return result;
    }

    /** Checks if the delta is empty. */
    public boolean isEmpty() {
        return addedOrChanged.isEmpty() && deleted.isEmpty();
    }

    /**
     * Returns the overall size of the delta, i.e. the number of keys added/changed and deleted.
     */
    public int size() {
        // A key in both lists is counted twice.
        return addedOrChanged.size() + deleted.size();
    }

    /**
     * Splits this delta into different deltas such that the size of the resulting deltas does not
     * exceed the parameter given.
     */
    public List<V48KeyDelta> split(int maxDeltaSize) {
        // With maxDeltaSize of zero or less, a non-empty delta never passes this check, and
        // splitList then never advances.
        if (size() <= maxDeltaSize) {
            return Collections.singletonList(this);
        }

        // Split added or changed and deleted keys individually
        Collections.sort(addedOrChanged);
        Collections.sort(deleted);
        List<V48KeyDelta> result = new ArrayList<>();
        // Added and deleted keys are never mixed in one part. For example, 5 added and 3 deleted
        // keys with a maximum of 4 give parts of sizes 4, 1 and 3.
        if (!addedOrChanged.isEmpty()) {
            for (Collection<V48StorageKey> sublist : splitList(addedOrChanged, maxDeltaSize)) {
                // Each part gets a copy of its sublist through the constructor, so the parts do
                // not stay tied to this delta's lists.
                result.add(new V48KeyDelta(sublist, Collections.emptyList()));
            }
        }
        if (!deleted.isEmpty()) {
            for (Collection<V48StorageKey> sublist : splitList(deleted, maxDeltaSize)) {
                result.add(new V48KeyDelta(Collections.emptyList(), sublist));
            }
        }
        return result;
    }

    /**
     * The sublists are views of the given list and are only valid until that list changes. For
     * example, 10 keys with a maximum of 4 give parts of sizes 4, 4 and 2.
     */
    private static Collection<Collection<V48StorageKey>> splitList(List<V48StorageKey> list, int maxSize) {
        Collection<Collection<V48StorageKey>> result = new ArrayList<>();
        int start = 0;
        while (start < list.size()) {
            int end = Math.min(list.size(), start + maxSize);
            result.add(list.subList(start, end));
            start = end;
        }
        return result;
    }

    /**
     * Returns a short summary for this delta. This string exclusively contains the number
     * of modified and deleted keys.
     */
    public String shortSummaryString() {
        // Only counts are given here, which keeps the text short for large deltas, unlike
        // toString().
        return "added/changed: " + addedOrChanged.size() + ", deleted: " + deleted.size();
    }

    @Override
    public String toString() {
        return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
    }

    /**
     * Creates a new delta from the given string keys.
     */
    public static V48KeyDelta fromStrings(Collection<String> addedOrChanged, Collection<String> deleted) {
        // Strings are turned into keys through their bytes, so the key order follows the bytes,
        // not the strings.
        return new V48KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
    }

    private static Collection<V48StorageKey> convertToStorageKeys(Collection<String> paths) {
        Collection<V48StorageKey> storageKeys = new ArrayList<>();
        for (String path : paths) {
            storageKeys.add(new V48StorageKey(path));
        }
        return storageKeys;
    }

    /**
     * Merges several deltas into one. Keys that are added or changed in any delta are not
     * reported as deleted in the result.
     */
    public static V48KeyDelta mergeDeltas(V48KeyDelta... deltas) {
        // With no arguments, this gives an empty delta.
        return mergeDeltas(Arrays.asList(deltas));
    }

    /**
     * Merges several deltas into one. Keys that are added or changed in any delta are not
     * reported as deleted in the result.
     */
    public static V48KeyDelta mergeDeltas(List<V48KeyDelta> deltas) {
        // Using sets removes duplicate keys across the deltas, and the order of the input is lost.
        Set<V48StorageKey> addedOrChanged = new HashSet<>();
        Set<V48StorageKey> deleted = new HashSet<>();

        for (V48KeyDelta delta : deltas) {
            addedOrChanged.addAll(delta.addedOrChanged);
            deleted.addAll(delta.deleted);
        }

        // if an entry has been added/changed, then previous deletions are irrelevant
        // and should not be included in the resulting delta
        deleted.removeAll(addedOrChanged);

        // The order of the keys in the result is not fixed.
        return new V48KeyDelta(addedOrChanged, deleted);
    }
}

package com.melnevo.core.runtime.impl.worker;

import com.google.common.hash.HashCode;
import com.melnevo.core.analysis.KeyDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.IHashingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * SolmeRio store which decorates another store and remembers the ids of keys which have been removed, changed or added.
 *
 * <p>
 * While the main purpose of this store is to operate on normal stores, it is also sometimes used on {@link
 * VirtualStore}s to avoid a separate class hierarchy between those two.
 */
public class RecordingStore extends DelegatingStore {

    /** The keys for which the initial value is recorded (first access after recording start). */
    private final Map<StorageKey, HashCode> modifiedKeysToInitialValueHash = new HashMap<>();

    /** The keys removed during the recording phase. */
    private final Set<StorageKey> removedKeys = new HashSet<>();

    /** True if the underlying store is a virtual store. */
    private final boolean underlyingStoreIsVirtual;
    /**
     * Always hash-capable: a delegate without hashing is wrapped, so later old-versus-new checks
     * need no type test.
     */
    private final IHashingStore store;

    /**
     * Delegate can be of any type
     */
    public RecordingStore(IStore delegate) {
        this(delegate, false);
    }

    /**
     * @param delegate                 The {@link IStore} this class wraps.
     * @param underlyingStoreIsVirtual if true, key/value pairs are recorded before the update is performed
     *                                 without checking against the old value. If false, the old value is fetched before updates and only
     *                                 updates that do change a value will be recorded. Should be true if the underlying delegate
     *                                 is a virtual store.
     */
    public RecordingStore(IStore delegate, boolean underlyingStoreIsVirtual) {
        super(delegate);
        this.underlyingStoreIsVirtual = underlyingStoreIsVirtual;
        if (delegate instanceof IHashingStore) {
            store = (IHashingStore) delegate;
        } else {
            store = new DelegatingHashingStore(delegate);
        }
    }

    @Override
    public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
        // For virtual stores no old hash is read, so NULL is recorded as the initial value and the
        // write is never skipped.
        HashCode oldHash = IHashingStore.NULL;
        if (!underlyingStoreIsVirtual) {
            oldHash = store.getHash(key);
            HashCode newHash = store.calculateHash(value);
            // An unchanged value is neither written nor recorded, so it does not show up in the
            // delta.
            if (newHash.equals(oldHash)) {
                return;
            }
        }
        recordPut(key, value, oldHash);
        store.put(key, value);
    }

    @Override
    public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
        if (underlyingStoreIsVirtual) {
            for (int i = 0; i < keysValues.size(); i++) {
                recordPut(keysValues.getFirst(i), keysValues.getSecond(i), IHashingStore.NULL);
            }
            store.put(keysValues);
        } else {
            // avoid re-writing the same value
            List<byte[]> keys = keysValues.extractFirstList();
            // Hashes come back in key order, so index i matches keysValues at i.
            List<HashCode> oldHashes = store.getHash(keys);
            PairList<byte[], byte[]> reduced = new PairList<>();
            for (int i = 0; i < keysValues.size(); i++) {
                HashCode oldHash = oldHashes.get(i);
                byte[] value = keysValues.getSecond(i);
                if (!oldHash.equals(store.calculateHash(value))) {
                    byte[] key = keysValues.getFirst(i);
                    reduced.add(key, value);
                    recordPut(key, value, oldHash);
                }
            }
            // only write if any value changed
            if (!reduced.isEmpty()) {
                store.put(reduced);
            }
        }
    }

    @Override
    public void remove(byte @NonNull [] key) throws StorageException {
        HashCode oldHash = IHashingStore.NULL;
        if (!underlyingStoreIsVirtual) {
            oldHash = store.getHash(key);
            // Removing an absent key is a no-op and is not recorded.
            if (IHashingStore.NULL.equals(oldHash)) {
                return; // key not present
            }
        }
        recordRemove(key, oldHash);
        store.remove(key);
    }

    public void remove(List<byte @NonNull []> keys) throws StorageException {
        if (underlyingStoreIsVirtual) {
            for (byte[] key : keys) {
                recordRemove(key, IHashingStore.NULL);
            }
            store.remove(keys);
        } else {
            List<HashCode> oldHashes = store.getHash(keys);
            List<byte[]> reducedKeys = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                HashCode oldHash = oldHashes.get(i);
                if (!IHashingStore.NULL.equals(oldHash)) {
                    byte[] key = keys.get(i);
                    recordRemove(key, oldHash);
                    reducedKeys.add(key);
                }
            }
            if (!reducedKeys.isEmpty()) {
                // only remove if any of the keys is present
                store.remove(reducedKeys);
            }
        }
    }

    @Override
    public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
        if (underlyingStoreIsVirtual) {
            // Listing keys by prefix is not supported for virtual stores, so this fails rather
            // than recording an incomplete delta.
            throw new StorageException("Prefix removal not supported for virtual stores!");
        }
        // Keys are listed through this store before removal so each one can be recorded with its
        // old hash.
        List<byte[]> keys = StorageUtils.listKeysStartingWith(prefix, this);
        List<HashCode> values = store.getHash(keys);
        for (int i = 0; i < keys.size(); i++) {
            recordRemove(keys.get(i), values.get(i));
        }
        super.removeByPrefix(prefix);
    }

    /** Returns all removed keys and all added or changed keys. */
    public synchronized KeyDelta obtainDelta() {
        // Keys that are both modified and removed count only as removed.
        Set<StorageKey> addedOrChanged = CollectionUtils.differenceSet(modifiedKeysToInitialValueHash.keySet(),
                removedKeys);
        return new KeyDelta(addedOrChanged, removedKeys);
    }

    private synchronized void recordPut(byte[] key, byte[] value, @NonNull HashCode oldHash) {
        StorageKey storageKey = new StorageKey(key);
        // if the given key was removed before, stop recording it as removed
        removedKeys.remove(storageKey);

        HashCode valueHash = store.calculateHash(value);
        // Writing back the original value cancels the change, e.g. A to B to A leaves no entry; a
        // put-then-remove-then-put of a key absent before works the same way, as its recorded
        // initial hash is NULL.
        if (valueHash.equals(modifiedKeysToInitialValueHash.get(storageKey))) {
            // if the newly written value is the inverse operation of a previous add/changed, stop recording it as add/changed
            modifiedKeysToInitialValueHash.remove(storageKey);
        } else {
            // otherwise, record the initial value hash
            modifiedKeysToInitialValueHash.putIfAbsent(storageKey, oldHash);
        }
    }

    private synchronized void recordRemove(byte[] key, @NonNull HashCode hashCode) {
        StorageKey storageKey = new StorageKey(key);
        removedKeys.add(storageKey);
        // The first recorded hash is kept, so a later put that restores it cancels the removal.
        modifiedKeysToInitialValueHash.putIfAbsent(storageKey, hashCode);
    }

}

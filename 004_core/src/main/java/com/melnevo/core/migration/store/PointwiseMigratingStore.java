/*
 * Passes every written entry through a pointwise migrator before it reaches the wrapped store. For
 * each input pair the migrator may return null, which drops the write, or any number of key/value
 * pairs, which are all written. Single puts write the resulting pairs one by one. Batch puts
 * collect the pairs from all entries and write them in one call.
 */
package com.melnevo.core.migration.store;

import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An IStore that migrates keys one at a time when writing to an underlying store.
 */
class PointwiseMigratingStore extends DelegatingStore {

	private final IPointwiseStorageMigrator pointWiseMigrator;

	public PointwiseMigratingStore(IStore store, IPointwiseStorageMigrator pointWiseMigrator) {
		super(store);
		this.pointWiseMigrator = pointWiseMigrator;
	}

	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		PairList<byte[], byte[]> keysValues = migrate(key, value);

		// A null result means this entry must not be written at all.
		if (keysValues == null) {
			return;
		}

		for (Pair<byte[], byte[]> newKeyValue : keysValues) {
			super.put(newKeyValue.getFirst(), newKeyValue.getSecond());
		}
	}

	@Override
	public void put(
			PairList<byte @NonNull [], byte @NonNull []> keysValues
	) throws StorageException {
		PairList<byte[], byte[]> newKeysValues = new PairList<>();
		// All entries are migrated before anything is written, so a failure at index i throws with
		// that index and the entry bytes, and none of the batch reaches the wrapped store.
		for (int i = 0; i < keysValues.size(); i++) {
			PairList<byte[], byte[]> migratedKeysValues;
			try {
				migratedKeysValues = migrate(keysValues.getFirst(i), keysValues.getSecond(i));
			} catch (StorageException e) {
				throw new StorageException(
						"Error migrating value with index " + i + ", entry: " + Arrays.toString(
								keysValues.getFirst(i)) + " -> " + Arrays.toString(keysValues.getSecond(i)), e);
			}
			if (migratedKeysValues != null) {
				newKeysValues.addAll(migratedKeysValues);
			}
		}
		// Can be an empty list if every entry migrated to null.
		super.put(newKeysValues);
	}

	private PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		return pointWiseMigrator.migrate(key, value);
	}

}

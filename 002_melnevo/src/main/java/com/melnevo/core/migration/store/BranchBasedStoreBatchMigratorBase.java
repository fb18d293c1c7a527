package com.melnevo.core.migration.store;

import com.melnevo.core.migration.store.branching.LegacyBranchCommitInfo;
import com.melnevo.core.migration.store.branching.LegacyBranchCommitReadingStore;
import com.melnevo.core.migration.store.branching.LegacyBranchingLayer;
import com.melnevo.core.migration.store.branching.LegacyCommitLayeringDataLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.ApiStatus;

/**
 * Base class for batch migration of legacy branch-based stores. The commits of the input store are migrated in order
 * of their timestamps. Migrated values are deduplicated using a per-thread migration cache and written directly to the
 * output store.
 */
@ThreadSafe
@ApiStatus.Obsolete(since = "2026.4")
@SuppressWarnings("deprecation")
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final EStorageSystemVersion version;

	private final boolean compressingStores;

	/**
	 * State is kept per thread so that several projects can migrate in parallel on one instance,
	 * each with its own stores and cache.
	 */
	private final ConcurrentMap<Thread, MigrationState> migrationStatePerThread = new ConcurrentHashMap<>();

	protected BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressingStores) {
		this.version = version;
		this.compressingStores = compressingStores;
	}

	@Override
	public final EStorageSystemVersion getVersion() {
		return version;
	}

	@Override
	public final EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		try {
			MigrationState migrationState =
					new MigrationState(getCompressedStoreIfNeeded(input), getCompressedStoreIfNeeded(output));
			migrationStatePerThread.put(Thread.currentThread(), migrationState);
			LegacyBranchingLayer inputLayer = new LegacyBranchingLayer(migrationState.inputStore);
			LegacyBranchingLayer outputLayer = new LegacyBranchingLayer(migrationState.outputStore);
			// Commits are processed oldest first, so a parent is normally written before its
			// children; a parent that cannot be found is unlinked below.
			List<LegacyBranchCommitInfo> infos = inputLayer.getCommits()
					.sorted(Comparator.comparing(LegacyBranchCommitInfo::getTimestamp)).collect(Collectors.toList());
			for (LegacyBranchCommitInfo branchInfo : infos) {
				migrateValuesForCommit(branchInfo, inputLayer, outputLayer);
			}
		} finally {
			// Removing the entry even on failure stops the map from keeping stores and caches of
			// finished threads.
			migrationStatePerThread.remove(Thread.currentThread());
		}
	}

	private IStore getCompressedStoreIfNeeded(IStore store) {
		if (compressingStores) {
			return new CompressingStore(store);
		}
		return store;
	}

	private void migrateValuesForCommit(LegacyBranchCommitInfo branchInfo, LegacyBranchingLayer inputBranchingLayer,
										LegacyBranchingLayer outputBranchingLayer) throws StorageException {
		MigrationState migrationState = migrationStatePerThread.get(Thread.currentThread());
		byte[] parentCommitName = branchInfo.getParentCommitName();
		if (parentCommitName != null) {
			// The parent is looked up in the output layer because only commits already migrated
			// can be linked.
			if (outputBranchingLayer.readCommit(parentCommitName) == null) {
				// Parent does not exist, even though the input store claims there is one. This commit has
				// therefore no parent.
				LOGGER.warn("Parent for commit {} does not exist (parent: {}). Removing link to parent.",
						StringUtils.encodeAsHex(branchInfo.getCommitName()), StringUtils.encodeAsHex(parentCommitName));
				parentCommitName = null;
			}
		}

		byte[] commitName = branchInfo.getCommitName();
		// A null entry key gives the prefix shared by all entries of this commit; its length is
		// the offset stripped from each scanned key.
		byte[] commitEntryKey = LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, null);
		DeduplicatingKeyValueCallback callback =
				new DeduplicatingKeyValueCallback(commitEntryKey.length, migrationState);
		migrationState.inputStore.scan(commitEntryKey, callback);
		// Scan callbacks cannot throw checked exceptions, so errors are collected during the scan
		// and rethrown here, before anything is written.
		callback.throwCaughtException();

		// Post-processing runs before writing so that subclasses can still change migratedValues.
		postProcessMigratedValues(() -> inputBranchingLayer.createReadingStore(commitName), callback.migratedValues,
				callback.deduplicatedMigratedValues);

		IStore outputStoreAsInsertingStore = outputBranchingLayer.createWritingStore(commitName, parentCommitName);
		// Deletions are applied before puts, so a key that is both deleted and written ends up
		// with its new value.
		outputStoreAsInsertingStore.remove(callback.deletedKeys);
		outputStoreAsInsertingStore.put(callback.migratedValues);
		// Deduplicated values already hold a cached value or a reference, so they go straight to
		// the raw output under commit-entry keys instead of through the writing store.
		migrationState.outputStore.put(callback.deduplicatedMigratedValues
				.mapFirst(key -> LegacyCommitLayeringDataLayout.createCommitEntryKey(commitName, key)));
	}

	/**
	 * After migrating all values for the current commit this method allows further post-processing considering all
	 * deduplicated and original migrated values. The input store can be used to gather additional information from the
	 * branch specific input store.
	 *
	 * @param branchedInputStore        Supplier for the branch specific input store of the current commit.
	 * @param migratedValues            A list of all migrated values that are written to the output store.
	 * @param deduplicatedMigratedValues Similar to migrated values, but deduplicated using the migration cache.
	 */
	protected void postProcessMigratedValues(SupplierWithException<IStore, StorageException> branchedInputStore,
											 PairList<byte[], byte[]> migratedValues,
											 PairList<byte[], byte[]> deduplicatedMigratedValues)
			throws StorageException {
		// empty method for opt in override
	}

	/** Migrates the resolved value and adds the result to the migration cache. */
	private byte[] migrateAndCache(byte[] originalKey, ByteArrayWrapper wrappedValue) throws StorageException {
		MigrationState migrationState = migrationStatePerThread.get(Thread.currentThread());
		byte[] result = migrateValue(originalKey,
				LegacyBranchCommitReadingStore.resolveDataReference(wrappedValue.getBytes(), migrationState.inputStore));
		// Discarded values are not cached, so another commit holding the same original value is
		// migrated again.
		if (result == null) {
			return null;
		}
		cacheResult(wrappedValue, result, migrationState.migrationCache);
		return result;
	}

	private static void cacheResult(ByteArrayWrapper key, byte[] value, Map<ByteArrayWrapper, byte[]> migrationCache) {
		// Values stored by reference are cached as a reference key, so later duplicates point at
		// the shared data instead of copying it.
		if (LegacyBranchCommitReadingStore.isActualValueOrTombStone(value)) {
			// tomb stone or direct value
			migrationCache.put(key, value);
		} else {
			// reference key
			migrationCache.put(key, LegacyBranchingLayer.createReferenceKey(value));
		}
	}

	/**
	 * Migration method for any of the entities to be migrated. If {@code null} is returned, it indicates that the
	 * entity should be discarded. If an unchanged value should be written it should be returned as is.
	 */
	protected abstract byte[] migrateValue(byte[] key, byte[] value) throws StorageException;

	private static final class MigrationState {
		final IStore inputStore;
		final IStore outputStore;
		/**
		 * The cache is keyed on the raw stored value, possibly a reference, so identical inputs
		 * across commits of one migration get migrated only once.
		 */
		final Map<ByteArrayWrapper, byte[]> migrationCache = new HashMap<>();

		public MigrationState(IStore inputStore, IStore outputStore) {
			this.inputStore = inputStore;
			this.outputStore = outputStore;
		}
	}

	/** Callback that handles the deduplication of values (including common base values) for a whole commit. */
	@ThreadSafe
	private class DeduplicatingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {

		private final PairList<byte[], byte[]> migratedValues = new PairList<>();

		private final PairList<byte[], byte[]> deduplicatedMigratedValues = new PairList<>();

		private final List<byte[]> deletedKeys = new ArrayList<>();

		private final int keyOffset;

		private final MigrationState migrationState;

		private DeduplicatingKeyValueCallback(int keyOffset, MigrationState migrationState) {
			this.keyOffset = keyOffset;
			this.migrationState = migrationState;
		}

		@Override
		protected void callbackWithException(byte[] originalKeyWithOffset, byte[] originalValue)
				throws StorageException {
			// The commit prefix is stripped so callers see keys relative to the commit.
			byte[] originalKey = Arrays.copyOfRange(originalKeyWithOffset, keyOffset, originalKeyWithOffset.length);
			// Tombstones are kept out of the cache and out of migrateValue.
			if (LegacyBranchCommitReadingStore.isTombStone(originalValue)) {
				// we remove the tombstone entry, but don't reinsert it
				deletedKeys.add(originalKey);
				return;
			}

			ByteArrayWrapper wrappedOriginalValue = new ByteArrayWrapper(originalValue);
			byte[] cachedResult = migrationState.migrationCache.get(wrappedOriginalValue);
			if (cachedResult != null) {
				deduplicatedMigratedValues.add(originalKey, cachedResult);
				return;
			}

			byte[] migratedValue = migrateAndCache(originalKey, wrappedOriginalValue);
			if (migratedValue == null) {
				// corresponds to discarding the entity to be migrated, so the key is removed in the output store
				deletedKeys.add(originalKey);
			} else {
				migratedValues.add(originalKey, migratedValue);
			}
		}
	}

}

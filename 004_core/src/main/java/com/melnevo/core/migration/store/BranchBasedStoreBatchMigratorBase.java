package com.melnevo.core.migration.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.ICommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class that contains the general algorithm for any batch migration that requires writing the value stored for a
 * key in a branch store to the corresponding key in the new branch store instance.
 * <p>
 * In case you need additional information from specific dependent stores, e.g. for creating your own cache for a
 * specific key only, you can override {@link #postProcessMigratedValues(PairList, PairList)} to add these values.
 * <p>
 * Additionally the migration assumes, that by default the key value is the same after the migration. However, if you
 * need to change the key as well, you can override {@link #migrateKey(byte[])}.
 */
@ThreadSafe
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Key used to associate the Metadata and External Analysis upload data with the respective commits.
	 */
	protected static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";

	/** @see IStorageMigrator#getVersion() */
	private final EStorageSystemVersion version;

	/** Whether the stores involved are compressed */
	private final boolean compressingStores;

	/**
	 * Stores the input/output stores and the migration cache per thread running a migration.
	 */
	private final ConcurrentMap<Thread, MigrationState> migrationStatePerThread = new ConcurrentHashMap<>();

	/** Internal state for the migrator. */
	private static final class MigrationState {
		/** Input store for the migration. */
		final IStore inputStore;

		/** Output store for the migration. */
		final IStore outputStore;

		/**
		 * Cache the migrated values in case the same data is migrated multiple times.
		 */
		final Map<ByteArrayWrapper, byte[]> migrationCache = new HashMap<>();

		/** Constructor. */
		public MigrationState(IStore inputStore, IStore outputStore) {
			this.inputStore = inputStore;
			this.outputStore = outputStore;
		}
	}

	/** Constructor. */
	protected BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressingStores) {
		this.version = version;
		this.compressingStores = compressingStores;
	}

	/** {@inheritDoc} */
	@Override
	public final EStorageSystemVersion getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public final EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/** Implements copying values from commit to commit for the given {@link PlainCommitLayeringDataLayout}. */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		try {
			// Both stores are wrapped the same way, so keys and values are read and written in one
			// matching encoding.
			MigrationState migrationState = new MigrationState(getCompressedStoreIfNeeded(input),
					getCompressedStoreIfNeeded(output));
			migrationStatePerThread.put(Thread.currentThread(), migrationState);

			ICommitLayeringDataLayout dataLayout = new PlainCommitLayeringDataLayout();

			CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(migrationState.inputStore,
					new PlainCommitLayeringDataLayout());
			List<byte[]> commitKeys = branchingLayer.getCommitKeys();
			List<IBranchCommitInfo> infos = new ArrayList<>();
			for (byte[] commitKey : commitKeys) {
				byte[] commitName = dataLayout.extractCommitNameFromCommitInfoKey(commitKey);
				IBranchCommitInfo branchInfo = branchingLayer.readCommit(commitName);
				infos.add(branchInfo);
			}

			// We sort the commits by time - though we do not know the branch/parent relation we assume, that the parent
			// commit is always older (has a smaller timestamp) than the child commit.
			infos.sort(Comparator.comparing(IBranchCommitInfo::getTimestamp));

			for (IBranchCommitInfo branchInfo : infos) {
				migrateValuesForCommit(branchInfo, dataLayout);
			}
		} finally {
			// The entry is removed even when migration fails, so the map does not keep the stores
			// of finished runs.
			migrationStatePerThread.remove(Thread.currentThread());
		}
	}

	/** Wraps the given store in a {@link CompressingStore} if the involved stores are compressed. */
	private IStore getCompressedStoreIfNeeded(IStore store) {
		if (compressingStores) {
			return new CompressingStore(store);
		} else {
			return store;
		}
	}

	/** Migrate values for a specific commit by iterating over all keys for the given commit. */
	private void migrateValuesForCommit(IBranchCommitInfo branchInfo, ICommitLayeringDataLayout dataLayout)
			throws StorageException {
		MigrationState migrationState = migrationStatePerThread.get(Thread.currentThread());
		byte[] commitName = CommitLayeringBranchingLayer
				.createCommitName(branchInfo.getBranchName(), branchInfo.getTimestamp());
		byte[] parentCommitName = null;
		Pair<String, Long> parentCommitBranchAndTimestamp = branchInfo.getParentCommitBranchAndTimestamp();
		if (parentCommitBranchAndTimestamp != null) {
			parentCommitName = CommitLayeringBranchingLayer.createCommitName(parentCommitBranchAndTimestamp.getFirst(),
					parentCommitBranchAndTimestamp.getSecond());

			// Check whether the parent commit exists in the input store.
			CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(migrationState.inputStore,
					dataLayout);
			// A parent named in the input but missing from it would point to nothing, so the
			// commit is written without a parent, and a warning is logged.
			if (branchingLayer.readCommit(parentCommitName) == null) {
				// The parent seems to be missing. So use no parent.
				parentCommitName = null;
				LOGGER.warn("Parent for commit {} ({}) does not exist (parent: {} ({})). Removing link to parent.",
						branchInfo.getBranchName(), branchInfo.getTimestamp(),
						parentCommitBranchAndTimestamp.getFirst(), parentCommitBranchAndTimestamp.getSecond());
			}
		}
		BranchCommitInsertingStore outputStoreAsInsertingStore = new BranchCommitInsertingStore(
				migrationState.outputStore, dataLayout, commitName, parentCommitName);
		// A null entry key gives the prefix shared by all entries of this commit; its length is
		// the offset where the actual key begins.
		byte[] commitEntryKey = dataLayout.createCommitEntryKey(commitName, null);
		DeduplicatingKeyValueCallback callback = new DeduplicatingKeyValueCallback(commitName, commitEntryKey.length,
				dataLayout, migrationState);
		migrationState.inputStore.scan(commitEntryKey, callback);
		// Exceptions thrown inside the scan callback are collected and thrown again here, so a
		// failed value stops this commit before anything is written.
		callback.throwCaughtException();

		postProcessMigratedValues(() -> new BranchCommitReadingStore(migrationState.inputStore, dataLayout, commitName),
				callback.migratedValues, callback.deduplicatedMigratedValues);

		// Write to target using the BranchCommitInsertingStore.
		outputStoreAsInsertingStore.remove(callback.deletedKeys);
		outputStoreAsInsertingStore.put(callback.migratedValues);

		// Write the data for the deduplicated keys. As the commit name is already contained in the
		// key we can write to the target store directly.
		migrationState.outputStore.put(callback.deduplicatedMigratedValues);
	}

	/**
	 * Override this method, if you need to perform any additional conversion with the migrated values, e.g. removing
	 * data from the migrated values, if it is added to the deduplicated migration keys later. You can use
	 * this method to add information to the collections, that is later added to the output store, e.g. to create a
	 * cache.
	 */
	protected void postProcessMigratedValues(PairList<byte[], byte[]> migratedValues,
			PairList<byte[], byte[]> deduplicatedMigratedValues) throws StorageException {
		// intentionally left blank
	}

	/**
	 * Like {@link #postProcessMigratedValues(PairList, PairList)}, which it calls, but also gets a supplier of the
	 * branch specific input store of the current commit, to gather additional information from it.
	 */
	protected void postProcessMigratedValues(SupplierWithException<IStore, StorageException> branchedInputStore,
			PairList<byte[], byte[]> migratedValues, PairList<byte[], byte[]> deduplicatedMigratedValues)
			throws StorageException {
		postProcessMigratedValues(migratedValues, deduplicatedMigratedValues);
	}

	/**
	 * Override this method, if you want to change the key according to a schema change. Make sure your migration always
	 * leads to the same key for the same original key, otherwise the data is not properly copied over. If you sort or
	 * filter by prefix, make sure the original key is altered in the same way as the migrated key.
	 */
	protected byte[] migrateKey(byte[] originalKey) {
		return originalKey;
	}

	/**
	 * Migrate the given value and cache the result.
	 *
	 * @param wrappedValue the encoded data reference
	 */
	private byte[] migrateAndCache(byte[] originalKey, ByteArrayWrapper wrappedValue, ICommitLayeringDataLayout dataLayout)
			throws StorageException {
		MigrationState migrationState = migrationStatePerThread.get(Thread.currentThread());
		// The original bytes may only point to data stored in another commit, so they are resolved
		// before migration, while the cache key stays the unresolved original bytes.
		byte[] result = migrateValue(originalKey, BranchCommitReadingStore.resolveDataReference(wrappedValue.getBytes(),
				migrationState.inputStore, dataLayout));
		// Null results are not cached, so a later equal value is migrated again and deleted again.
		if (result == null) {
			return null;
		}
		cacheResult(wrappedValue, result, migrationState.migrationCache);
		return result;
	}

	/**
	 * Cache the {@link #migrateValue(byte[], byte[])} result for the original value before resolving the data
	 * reference.
	 */
	private void cacheResult(ByteArrayWrapper key, byte[] value,
			Map<ByteArrayWrapper, byte[]> migrationCache) {
		// Plain values and tombstones are cached as they are; anything else is stored as a
		// reference key, so later commits point to the shared data instead of copying it.
		if (BranchCommitReadingStore.isActualValueOrTombStone(value)) {
			migrationCache.put(key, value);
		} else {
			migrationCache.put(key, CommitLayeringBranchingLayer.createReferenceKey(value));
		}
	}

	/**
	 * This class does the migration of the individual values and writes them back to the target data store.
	 */
	@ThreadSafe
	private class DeduplicatingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {

		/** Name of the current commit the data is read and written from. */
		private final byte[] commitName;

		/** The migrated values */
		private final PairList<byte[], byte[]> migratedValues = new PairList<>();

		/**
		 * The deduplicated migrated values. Instead of writing them using
		 * {@link org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore} the value can
		 * be written directly to the target store, as the key already contains the commit name.
		 */
		private final PairList<byte[], byte[]> deduplicatedMigratedValues = new PairList<>();

		/** The keys to be removed */
		private final List<byte[]> deletedKeys = new ArrayList<>();

		/** Offset of the original key in the given byte array. */
		private final int keyOffset;

		private final ICommitLayeringDataLayout dataLayout;

		/** State for the current migration. */
		private final MigrationState migrationState;

		/**
		 * Constructor.
		 *
		 * @param commitName the name of the current commit the data is read and written from.
		 */
		private DeduplicatingKeyValueCallback(byte[] commitName, int keyOffset,
				ICommitLayeringDataLayout dataLayout, MigrationState migrationState) {
			this.commitName = commitName;
			this.keyOffset = keyOffset;
			this.dataLayout = dataLayout;
			this.migrationState = migrationState;
		}

		/** {@inheritDoc} */
		@Override
		protected void callbackWithException(byte[] originalKeyWithOffset, byte[] originalValue)
				throws StorageException {
			byte[] originalKey = Arrays.copyOfRange(originalKeyWithOffset, keyOffset, originalKeyWithOffset.length);
			// Tombstones are carried over as removals of the unmigrated key, so migrateKey is not
			// applied to them.
			if (BranchCommitReadingStore.isTombStone(originalValue)) {
				deletedKeys.add(originalKey);
			} else {
				ByteArrayWrapper wrappedOriginalValue = new ByteArrayWrapper(originalValue);

				byte[] migratedKey = migrateKey(originalKey);
				// Equal original bytes in a later commit reuse the cached result instead of
				// calling migrateValue again.
				byte[] cachedResult = migrationState.migrationCache.get(wrappedOriginalValue);
				if (cachedResult != null) {
					deduplicatedMigratedValues.add(dataLayout.createCommitEntryKey(commitName, migratedKey),
							cachedResult);
				} else {
					byte[] migratedValue = migrateAndCache(originalKey, wrappedOriginalValue, dataLayout);
					if (migratedValue == null) {
						// Unlike tombstones, a value dropped by migrateValue is removed under its
						// migrated key.
						deletedKeys.add(migratedKey);
					} else {
						migratedValues.add(migratedKey, migratedValue);
					}
				}
			}
		}
	}

	/**
	 * Migrate the data for one value. Returning {@code null} removes the value for the migrated key.
	 */
	protected abstract byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException;
}

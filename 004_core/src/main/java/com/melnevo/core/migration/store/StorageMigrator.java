package com.melnevo.core.migration.store;

import com.melnevo.core.index.IndexLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Migrates storage systems of an older {@link EStorageSystemVersion} to the current version.
 *
 * <p>
 * For every version between the source version and the current version, the opened storage system is wrapped in a
 * {@link MigratingStorageSystem} and a {@link RenamingAndRemovingStorageSystem}, which apply the migrators, store
 * renames and store deletions registered in the {@link StorageMigrationRegistry} for that version. The migrations of
 * all opened storage systems are executed in a batch when {@link #flushBatchMigrationsForOpenStorageSystems()} is
 * called.
 */
public class StorageMigrator {
	private final EStorageSystemVersion sourceVersion;
	private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();
	private final IFactory<IStore, StorageException> tempStoreCreator;
	private final StorageMigrationRegistry storageMigrationRegistry;

	public StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator)
			throws StorageException {
		this(sourceVersion, tempStoreCreator, StorageMigrationRegistry.getInstance());
	}

	@VisibleForTesting
	StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator,
			StorageMigrationRegistry storageMigrationRegistry) throws StorageException {
		CCSMAssert.isNotNull(sourceVersion);
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION.ordinal()) {
			throw new StorageException("Cannot migrate from a version that is newer than the current version!");
		}

		this.sourceVersion = sourceVersion;
		this.tempStoreCreator = tempStoreCreator;
		this.storageMigrationRegistry = storageMigrationRegistry;
	}

	public void flushBatchMigrationsForOpenStorageSystems() throws StorageException {
		/* Runs the batch migrations of all storage systems opened so far, in reverse order of their creation, and
		 * forgets them afterwards. */
		List<MigratingStorageSystem> reverseCopy = CollectionUtils.reverse(migratingStorageSystems);
		for (MigratingStorageSystem migratingStore : reverseCopy) {
			migratingStore.batchMigrate();
		}
		migratingStorageSystems = new ArrayList<>();
	}

	/** Returns true if this store should be imported to a migrated database from a legacy store name. */
	public boolean shouldImportStore(String storeName) {
		for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
			if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).contains(storeName)) {
				return false;
			}
			if (storeRenames.containsKey(storeName)) {
				storeName = storeRenames.get(storeName);
			}
		}
		return true;
	}

	public SchemaAwareMigratedStorageSystemProvider decorate(IndexLayer indexLayer) {
		return decorate(indexLayer.getRawStorageSystemProvider(), indexLayer.getStorageCacheProvider());
	}

	/**
	 * @param rootStorageSystem      the root storage system provider. The caller is responsible for initializing and
	 *                               flushing this.
	 * @param storageCacheProvider a provider for a given storage system. The caller is responsible for initializing and
	 *                               flushing this.
	 */
	public StorageMigrator.SchemaAwareMigratedStorageSystemProvider decorate(
			IStorageSystemProvider rootStorageSystem, StorageCacheProvider storageCacheProvider
	) {
		return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem, storageCacheProvider);
	}

	private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem,
									   StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
									   Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory)
			throws StorageException {
		IStorageSystem currentStorageSystem = storageSystem;
		IndexSchema schema = new SchemaAwareStorageSystem(currentStorageSystem, storageSystemCacheProvider).getSchema();
		// Wraps the storage system once per version, starting with the current version down to the one after the source version
		for (int i = EStorageSystemVersion.CURRENT_VERSION.ordinal(); i > sourceVersion.ordinal(); i--) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory.apply(targetVersion);
			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
			Set<String> storeDeletions = storageMigrationRegistry.getStoreDeletionPatterns(targetVersion);
			schema = new MigratedIndexSchema(schema, storeRenames, storeDeletions, storageMigrators);

			MigratingStorageSystem migratingStorageSystem =
					new MigratingStorageSystem(targetVersion, currentStorageSystem, schema, tempStoreCreator,
							storageMigrators);
			migratingStorageSystems.add(migratingStorageSystem);
			currentStorageSystem =
					new RenamingAndRemovingStorageSystem(storeRenames, storeDeletions, migratingStorageSystem);
		}
		return new SchemaAwareStorageSystem(currentStorageSystem, schema, storageSystemCacheProvider);
	}

	/**
	 * A schema for a migrated storage system that merges migrated stores and remaining original stores into a new index schema.
	 */
	@NoIndexValueClass
	private static class MigratedIndexSchema extends IndexSchema {

		private static final long serialVersionUID = 1L;

		/** The original index schema from the storage system, we use this to get the schema infos about non renamed or migrated stores. */
		private final IndexSchema underlyingIndexSchema;

		/** A map from old name to new name. */
		private final Map<String, String> storeRenames;

		/** Old store delete patterns. */
		private final Set<String> storeDeletions;

		/** The names of the stores that are migrated, without multi store migrators. */
		private final List<String> migratedStoreNames = new ArrayList<>();

		/** The names of the input stores of multi store migrators. */
		private final Set<String> multiStoreMigratedInputStores = new HashSet<>();

		private MigratedIndexSchema(IndexSchema underlyingIndexSchema, Map<String, String> storeRenames,
									Set<String> storeDeletions,
									Map<String, IStorageMigrator> neededInputStores) {
			super(Collections.emptyMap(), null);
			this.underlyingIndexSchema = underlyingIndexSchema;
			this.storeRenames = storeRenames;
			this.storeDeletions = storeDeletions;

			neededInputStores.forEach((storeNamePattern, migrator) -> {
				if (migrator instanceof IMultiStoreMigrator) {
					multiStoreMigratedInputStores.addAll(((IMultiStoreMigrator) migrator).getInputStoreNames());
				} else {
					migratedStoreNames.add(storeNamePattern);
				}
			});
		}

		@Override
		public SchemaEntry getEntry(String storeName) {
			if (!storeDeletions.contains(storeName)) {
				if (!storeRenames.containsValue(storeName) || storeRenames.containsKey(storeName)) {
					String renamedStoreName = storeRenames.getOrDefault(storeName, storeName);
					SchemaEntry entry = underlyingIndexSchema.getEntry(renamedStoreName);
					if (entry != null) {
						return entry;
					}

					// The underlying schema has no entry for this store. If it is migrated or an input of a multi
					// store migrator, we return a dummy index entry.
					if (multiStoreMigratedInputStores.contains(storeName)
						|| migratedStoreNames.stream().anyMatch(storeNamePattern -> storeNamePattern.equals(storeName))) {
						return new SchemaEntry(IndexSchema.DummyIndex.class, new EStorageOption[0]);
					}
				}
			}
			return null;
		}

		@Override
		public UnmodifiableSet<String> getEntryNames() {
			throw new UnsupportedOperationException("Migrating storage system can't determine exact entry names.");
		}
	}

	/**
	 * A provider for migrated global and project storage systems.
	 */
	public class SchemaAwareMigratedStorageSystemProvider {

		private final IStorageSystemProvider rootStorageSystemProvider;

		private final StorageCacheProvider storageCacheProvider;

		/**
		 * @param rootStorageSystemProvider the root storage system provider. Will be used directly.
		 * @param storageCacheProvider a provider for a given storage system.
		 */
		private SchemaAwareMigratedStorageSystemProvider(
				IStorageSystemProvider rootStorageSystemProvider,
				StorageCacheProvider storageCacheProvider) {
			this.rootStorageSystemProvider = rootStorageSystemProvider;
			this.storageCacheProvider = storageCacheProvider;
		}

		public SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
			return StorageMigrator.this.decorate(
					rootStorageSystemProvider.openStorageSystem(
							"__global__"),
					storageCacheProvider.getCacheProvider(
							"__global__"),
					storageMigrationRegistry::getGlobalMigrators);
		}

		public SchemaAwareStorageSystem openProjectStorageSystem(InternalProjectId projectId) throws StorageException {
			return StorageMigrator.this.decorate(
					rootStorageSystemProvider.openStorageSystem(projectId.toString()),
					storageCacheProvider.getCacheProvider(projectId.toString()),
					storageMigrationRegistry::getProjectMigrators);
		}

		public StorageCacheProvider getStorageCacheProvider() {
			return storageCacheProvider;
		}
	}
}

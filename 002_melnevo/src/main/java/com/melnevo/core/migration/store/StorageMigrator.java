package com.melnevo.core.migration.store;

import com.melnevo.core.index.IndexLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Migrator that migrates a storage system from a given version to the currently
 * active one.
 */
public class StorageMigrator {

	/**
	 * Version to migrate from.
	 */
	private final EStorageSystemVersion sourceVersion;

	/**
	 * List of {@link MigratingStorageSystem}s that are currently open and migrate
	 * in batches. Must be flushed once the batch processing should occur.
	 */
	private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();

	/**
	 * Creates temporary stores that in the migration for storing intermediate
	 * migration state.
	 */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/** Registry with all known store migrations. */
	private final StorageMigrationRegistry storageMigrationRegistry;

	/** Creates a migrator that migrates from the given version to the current one. */
	public StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator)
			throws StorageException {
		this(sourceVersion, tempStoreCreator, StorageMigrationRegistry.getInstance());
	}

	/** Test-only constructor to allow replacing the {@link StorageMigrationRegistry}. */
	@VisibleForTesting
	StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator,
			StorageMigrationRegistry storageMigrationRegistry) throws StorageException {
		CCSMAssert.isNotNull(sourceVersion);
		// Ordinals define version order, so a source newer than the current version has no
		// migration path and is rejected before any field is set.
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION.ordinal()) {
			throw new StorageException("Cannot migrate from a version that is newer than the current version!");
		}

		this.sourceVersion = sourceVersion;
		this.tempStoreCreator = tempStoreCreator;
		this.storageMigrationRegistry = storageMigrationRegistry;
	}

	/**
	 * Runs all batch migrations for all open migration stores and clears the list of
	 * open migration stores.
	 */
	public void flushBatchMigrationsForOpenStorageSystems(Consumer<String> statusCallback) throws StorageException {
		statusCallback.accept("Running batch migrations ...");

		// Runs in reverse order of creation, so older versions are migrated before newer ones.
		List<MigratingStorageSystem> reverseCopy = CollectionUtils.reverse(migratingStorageSystems);
		for (MigratingStorageSystem migratingStore : reverseCopy) {
			// The status callback receives, for each batch, the store names and this system's
			// version, for example "Running migration V2 on 'a', 'b' and 'c' ...".
			migratingStore.batchMigrate(stores -> statusCallback.accept(buildStatusMessage(stores,
					migratingStore.getStorageSystemVersion())));
		}

		// A new list is assigned rather than cleared, so each decorated storage system is
		// batch-migrated by one flush only, and the reversed copy already iterated is not
		// affected.
		migratingStorageSystems = new ArrayList<>();
	}

	private static String buildStatusMessage(Set<String> stores, EStorageSystemVersion storageSystemVersion) {
		String storePart = stores.stream().map(store -> "'" + store + "'")
				.collect(StringUtils.joiningDifferentLastDelimiter(", ", " and "));
		return "Running migration %s on %s ...".formatted(storageSystemVersion, storePart);
	}

	/**
	 * Tells whether a store from the source version still exists in the current version, for
	 * example when importing from an older dump.
	 */
	public boolean shouldImportStore(String storeName) {
		/*
		 * Follows the store through all later versions, applying renames, and rejects
		 * it as soon as one of these versions deletes it.
		 */
		for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
			// Deletions are checked before renames, so a store deleted in a version is rejected
			// under the name it had before that version's renames.
			if (storageMigrationRegistry.getStoreDeletionPatterns(targetVersion).contains(storeName)) {
				return false;
			}

			if (storeRenames.containsKey(storeName)) {
				// The renamed name is what later versions' deletions and renames are matched
				// against.
				storeName = storeRenames.get(storeName);
			}
		}

		return true;
	}

	/**
	 * Decorates the root {@link IStorageSystem} with migration and returns a
	 * provider for storage systems that are aware of the migration.
	 *
	 * @param indexLayer is taken as context for decoration.
	 */
	public SchemaAwareMigratedStorageSystemProvider decorate(IndexLayer indexLayer) {
		return decorate(indexLayer.getRawStorageSystemProvider(), indexLayer.getStorageCacheProvider());
	}


	/**
	 * Decorates the root {@link IStorageSystem} with migration and returns a
	 * provider for storage systems that are aware of the migration.
	 */
	public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider rootStorageSystem,
			StorageCacheProvider storageCacheProvider) {
		return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem, storageCacheProvider);
	}

	/** Decorates the given storage system with migrated storage entries. */
	private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory) throws StorageException {
		// Reads the schema stored in the raw system; the loop below layers the migrations over it.
		IndexSchema schema = new SchemaAwareStorageSystem(storageSystem, storageSystemCacheProvider).getSchema();
		// Wraps from the current version down to the version right after the source, so the
		// outermost layer is the newest migration and the innermost sits directly on the raw
		// storage system.
		for (int i = EStorageSystemVersion.CURRENT_VERSION.ordinal(); i > sourceVersion.ordinal(); i--) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory.apply(targetVersion);
			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
			Set<String> storeDeletions = storageMigrationRegistry.getStoreDeletionPatterns(targetVersion);

			// Each schema layer wraps the previous one, so a lookup passes through every newer
			// version's renames and deletions before reaching the stored schema.
			schema = new MigratedIndexSchema(schema, storeRenames, storeDeletions, storageMigrators);

			MigratingStorageSystem migratingStorageSystem = new MigratingStorageSystem(targetVersion, storageSystem,
					tempStoreCreator, storageMigrators);
			// Systems are added newest first; flushing reverses this so the oldest migration runs
			// first.
			migratingStorageSystems.add(migratingStorageSystem);

			// The next, older iteration wraps this decorated system, so its migrator reads data
			// already renamed and filtered by this version.
			storageSystem = new RenamingAndRemovingStorageSystem(storeRenames, storeDeletions, migratingStorageSystem);
		}

		return new SchemaAwareStorageSystem(storageSystem, schema, storageSystemCacheProvider);
	}

	/**
	 * Adapter for a storage model to add the storage migrations to the
	 * {@link IndexSchema}.
	 */
	@NoIndexValueClass
	private static class MigratedIndexSchema extends IndexSchema {

		private static final long serialVersionUID = 1L;
		/**
		 * The underlying index schema that this schema wraps.
		 */
		private final IndexSchema underlyingIndexSchema;
		private final Map<String, String> storeRenames;
		private final Set<String> storeDeletions;
		private final List<String> migratedStoreNames = new ArrayList<>();
		private final Set<String> multiStoreMigratedInputStores = new HashSet<>();

		private MigratedIndexSchema(IndexSchema underlyingIndexSchema, Map<String, String> storeRenames,
				Set<String> storeDeletions, Map<String, IStorageMigrator> neededInputStores) {
			// The parent schema stays empty; every lookup goes through the wrapped schema.
			super(Collections.emptyMap(), null);
			this.underlyingIndexSchema = underlyingIndexSchema;
			this.storeRenames = storeRenames;
			this.storeDeletions = storeDeletions;

			neededInputStores.forEach((storeNamePattern, migrator) -> {
				if (migrator instanceof IMultiStoreMigrator multiStoreMigrator) {
					multiStoreMigratedInputStores.addAll(multiStoreMigrator.getInputStoreNames());
				} else {
					migratedStoreNames.add(storeNamePattern);
				}
			});
		}

		@Override
		public SchemaEntry getEntry(String storeName) {
			// A name that appears only as a rename target does not exist yet in this version, so
			// it has no entry here.
			if (storeDeletions.contains(storeName) || (storeRenames.containsValue(storeName) && !storeRenames.containsKey(storeName))) {
				return null;
			}
			String renamedStoreName = storeRenames.getOrDefault(storeName, storeName);
			SchemaEntry entry = underlyingIndexSchema.getEntry(renamedStoreName);
			if (entry != null) {
				return entry;
			}

			// Stores used as migration input get a placeholder DummyIndex entry
			return !multiStoreMigratedInputStores.contains(storeName) && (!migratedStoreNames.stream().anyMatch(storeNamePattern -> storeNamePattern.equals(storeName))) ? null :
					new SchemaEntry(IndexSchema.DummyIndex.class, new EStorageOption[0]);
		}

		@Override
		public UnmodifiableSet<String> getEntryNames() {
			// With renames and deletions in every layer, the full list of names is not derived
			// here, so callers must look up entries by name.
			throw new UnsupportedOperationException(
					"Migrating storage system can't determine exact entry names.");
		}
	}

	/**
	 * Similar to {@link IStorageSystemProvider} but provides migrated storage systems
	 * with updated schema.
	 */
	public class SchemaAwareMigratedStorageSystemProvider {

		private final IStorageSystemProvider rootStorageSystemProvider;
		private final StorageCacheProvider storageCacheProvider;

		private SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider rootStorageSystemProvider,
				StorageCacheProvider storageCacheProvider) {
			this.rootStorageSystemProvider = rootStorageSystemProvider;
			this.storageCacheProvider = storageCacheProvider;
		}

		public SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
			// Global and project systems use the same decoration and differ only in the name
			// opened and the migrator set taken from the registry.
			return StorageMigrator.this.decorate(rootStorageSystemProvider.openStorageSystem("__global__"),
					storageCacheProvider.getCacheProvider("__global__"),
					storageMigrationRegistry::getGlobalMigrators);
		}

		public SchemaAwareStorageSystem openProjectStorageSystem(InternalProjectId projectId) throws StorageException {
			return StorageMigrator.this.decorate(rootStorageSystemProvider.openStorageSystem(projectId.toString()),
					storageCacheProvider.getCacheProvider(projectId.toString()),
					storageMigrationRegistry::getProjectMigrators);
		}

		public StorageCacheProvider getStorageCacheProvider() {
			return storageCacheProvider;
		}
	}
}

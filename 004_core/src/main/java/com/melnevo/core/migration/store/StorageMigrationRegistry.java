/*
 * Lazily created singleton that records, for each storage system version, store deletions, store
 * renames, and global and project migrators keyed by store name. The constructor first registers
 * the hard-coded deletions and renames, then the migrators found by the service loader.
 * Single-store migrators are registered under their main store name and each additional name, and
 * multi-store migrators under each input store name. The input and output SetMaps record which
 * store names each version already uses, so assertions reject a second migrator touching the same
 * store. The getters return the per-version map or set, or an empty one.
 */
package com.melnevo.core.migration.store;

import com.melnevo.core.spi.MelnevoServiceLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Stores configured {@link IStorageMigrator}s, store renames and store deletions.
 */
public class StorageMigrationRegistry {

	/**
	 * Set lazily by getInstance under the class lock.
	 */
	private static StorageMigrationRegistry instance;
	/**
	 * Version to store name to migrator; a multi-store migrator appears once per input store name.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> globalMigrators = new TwoDimHashMap<>();
	/**
	 * Used only in the conflict checks at registration.
	 */
	private final SetMap<EStorageSystemVersion, String> globalOutputStores = new SetMap<>();
	/**
	 * Used in the conflict checks and to report which versions have migrations.
	 */
	private final SetMap<EStorageSystemVersion, String> globalInputStores = new SetMap<>();
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> projectMigrators = new TwoDimHashMap<>();
	private final SetMap<EStorageSystemVersion, String> projectOutputStores = new SetMap<>();
	private final SetMap<EStorageSystemVersion, String> projectInputStores = new SetMap<>();
	/**
	 * Version to old store name to new store name.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, String> newStoreNames = new TwoDimHashMap<>();
	private final SetMap<EStorageSystemVersion, String> storeDeletions = new SetMap<>();


	@VisibleForTesting
	public StorageMigrationRegistry() {
		// Deletions and renames are registered before discovery, and each discovered migrator is
		// checked for conflicts as it is registered.
		this.registerStoreDeletions();
		this.registerStoreRenames();
		discoverStorageMigrators();
	}

	/**
	 * Discovers all storage migrators using the {@link MelnevoServiceLoader}.
	 */
	private void discoverStorageMigrators() {
		MelnevoServiceLoader.loadAll(IStorageMigrator.class).forEach(this::registerDiscoveredMigrator);
	}

	private void registerDiscoveredMigrator(IStorageMigrator storageMigrator) {
		// The set drops a main store name that is also listed among the additional names, so it is
		// not registered twice and does not trip the duplicate-store assertion.
		if (storageMigrator instanceof ISingleStoreMigrator singleStoreMigrator) {
			Set<String> stores = new HashSet<>();
			stores.add(singleStoreMigrator.getStoreName());
			stores.addAll(singleStoreMigrator.getAdditionalStoreNames());

			for (String store : stores) {
				switch (storageMigrator.getType()) {
					case GLOBAL -> this.registerGlobalMigrator(store, singleStoreMigrator);
					case PROJECT -> this.registerProjectMigrator(store, singleStoreMigrator);
					default -> throw new AssertionError("Unknown storage migrator type: " + storageMigrator.getType());
				}
			}
		} else if (storageMigrator instanceof IMultiStoreMigrator multiStoreMigrator) {
			switch (storageMigrator.getType()) {
				case GLOBAL -> this.registerGlobalMultiStoreMigrator(multiStoreMigrator);
				case PROJECT -> registerMultiStoreMigrator(
						multiStoreMigrator,
						projectMigrators,
						projectInputStores,
						projectOutputStores
				);
				default -> throw new AssertionError("Unknown storage migrator type: " + storageMigrator.getType());
			}
		}

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized StorageMigrationRegistry getInstance() {
		if (instance == null) {
			instance = new StorageMigrationRegistry();
		}
		return instance;
	}

	private void registerStoreDeletions() {
		this.registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V121, "analysis-profile-edit-versions");
		this.registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V119, "javascript-source-mappings");
		this.registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V119, "javascript-sourcemap-versions");
		this.registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V157, "retrospective-index");
	}

	private void registerStoreRenames() {
		this.registerStoreRenaming(
				"user-recently-viewed-branches", EStorageSystemVersion.STORAGE_SYSTEM_V109,
				"user-recently-interacted-branches"
		);
	}

	@VisibleForTesting
	synchronized void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
		registerMigrator(
				storeName,
				migrator,
				globalMigrators,
				globalInputStores,
				globalOutputStores
		);
	}

	@VisibleForTesting
	synchronized void registerGlobalMultiStoreMigrator(IMultiStoreMigrator migrator) {
		registerMultiStoreMigrator(
				migrator,
				globalMigrators,
				globalInputStores,
				globalOutputStores
		);
	}

	@VisibleForTesting
	synchronized void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
		registerMigrator(
				storeName,
				migrator,
				projectMigrators,
				projectInputStores,
				projectOutputStores
		);
	}

	/**
	 * Static synchronized locks on the class, not the instance. Each migrator input is checked
	 * against inputs already recorded for its version, and outputs against outputs. For example,
	 * recorded inputs {a} and migrator inputs {a, b} give conflicts [a], and the assertion fails.
	 * Only the inputs are mapped to the migrator, while outputs are just recorded.
	 */
	private static synchronized void registerMultiStoreMigrator(
			IMultiStoreMigrator migrator,
			TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
			SetMap<EStorageSystemVersion, String> migratedInputStores,
			SetMap<EStorageSystemVersion, String> migratedOutputStores
	) {
		EStorageSystemVersion version = migrator.getVersion();
		Set<String> inputStores = migratedInputStores.getCollectionOrEmpty(version);
		Set<String> outputStores = migratedOutputStores.getCollectionOrEmpty(version);
		Set<String> migratorInputStores = migrator.getInputStoreNames();
		Set<String> migratorOutputStores = migrator.getOutputStoreNames();

		List<String> conflictingInputStores = CollectionUtils.filter(
				migratorInputStores,
				migratorInputStore -> inputStores
						.stream()
						.anyMatch(inputStore -> inputStore.equals(migratorInputStore))
		);
		List<String> conflictingOutputStores = CollectionUtils.filter(
				migratorOutputStores,
				migratorOutputStore -> outputStores
						.stream()
						.anyMatch(outputStore -> outputStore.equals(migratorOutputStore))
		);

		CCSMAssert.isTrue(
				conflictingInputStores.isEmpty(),
				() -> "Multiple migrations use the same input stores in storage system version " + version + ": "
						+ conflictingInputStores
		);
		CCSMAssert.isTrue(
				conflictingOutputStores.isEmpty(),
				() -> "Multiple migrations use the same output stores in storage system version " + version + ": "
						+ conflictingOutputStores
		);

		migratorInputStores.forEach(storeName -> migrators.putValue(version, storeName, migrator));
		migratedInputStores.addAll(version, migratorInputStores);
		migratedOutputStores.addAll(version, migratorOutputStores);
	}

	@VisibleForTesting
	synchronized void registerStoreDeletion(EStorageSystemVersion storageSystemVersion, String storeName) {
		storeDeletions.add(storageSystemVersion, storeName);
	}

	@VisibleForTesting
	synchronized void registerStoreRenaming(
			String storeName,
			EStorageSystemVersion targetVersion,
			String newStoreName
	) {
		// The first check stops a second rename of the same store. The second stops renaming to a
		// name that is itself renamed: with b→c registered, adding a→b fails.
		CCSMAssert.isTrue(
				newStoreNames.getValue(targetVersion, storeName) == null,
				() -> "May not register multiple renamings for store " + storeName + " in version " + targetVersion
		);
		CCSMAssert.isTrue(
				newStoreNames.getValue(targetVersion, newStoreName) == null,
				() -> "May not register circular renamings for store " + storeName + " in version " + targetVersion
		);

		newStoreNames.putValue(targetVersion, storeName, newStoreName);
	}

	private static void registerMigrator(
			String storeName,
			IStorageMigrator migrator,
			TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
			SetMap<EStorageSystemVersion, String> migratedInputStores,
			SetMap<EStorageSystemVersion, String> migratedOutputStores
	) {
		// Records a single store as both input and output for its version, so any later
		// single-store or multi-store migrator that uses this store in either role fails the
		// assertions.
		EStorageSystemVersion version = migrator.getVersion();
		CCSMAssert.isFalse(migratedInputStores.getCollectionOrEmpty(version).contains(storeName), () -> "Can't use store "
				+ storeName + " as input multiple times for version " + version);
		CCSMAssert.isFalse(
				migratedOutputStores.getCollectionOrEmpty(version).contains(storeName),
				() -> "Can't use store" + storeName + " as output multiple times."
		);

		migrators.putValue(version, storeName, migrator);
		migratedInputStores.add(version, storeName);
		migratedOutputStores.add(version, storeName);
	}

	/**
	 * Returns all project storage migrators registered for the given target version.
	 */
	public Map<String, IStorageMigrator> getProjectMigrators(EStorageSystemVersion storageSystemVersion) {
		// getSecondMap yields null for a version with no entries, which is turned into an empty
		// map.
		return getMapOrEmpty(projectMigrators.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns all global storage migrators registered for the given target version.
	 */
	public Map<String, IStorageMigrator> getGlobalMigrators(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(globalMigrators.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns all store renames registered for the given target version.
	 */
	public Map<String, String> getStoreRenames(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(newStoreNames.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns all store deletions registered for the given target version.
	 */
	public Set<String> getStoreDeletionPatterns(EStorageSystemVersion storageSystemVersion) {
		return storeDeletions.getCollectionOrEmpty(storageSystemVersion);
	}

	/**
	 * Lets callers iterate without a null check for versions that have nothing registered.
	 */
	private static <K, V> Map<K, V> getMapOrEmpty(Map<K, V> map) {
		if (map == null) {
			return CollectionUtils.emptyMap();
		}
		return map;
	}

	/**
	 * Returns all registered store versions in the StorageMigrationRegistry in no particular order.
	 */
	@VisibleForTesting
	public Set<EStorageSystemVersion> getRegisteredStorageSystemVersions() {
		// Versions are gathered from deletions, renames, and global and project input stores.
		Set<EStorageSystemVersion> registeredVersions = new HashSet<>();
		registeredVersions.addAll(storeDeletions.getKeys());
		registeredVersions.addAll(newStoreNames.getFirstKeys());
		registeredVersions.addAll(globalInputStores.getKeys());
		registeredVersions.addAll(projectInputStores.getKeys());
		return registeredVersions;
	}
}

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
 * Keeps registrations of versions for which storage migrations are required.
 * Registrations include renaming and deleting a store. In order to migrate a
 * store to a new version a {@link IStorageMigrator} can be registered for this
 * version.
 * <p>
 * For all registrations the constraint is that a change in the storage system
 * structure may only be registered once for every version, e.g. a store may not
 * be renamed twice in the same version.
 */
public class StorageMigrationRegistry {

	private static StorageMigrationRegistry instance;

	/**
	 * Mapping of storage versions to the migrators of version specific global
	 * stores.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> globalMigrators = new TwoDimHashMap<>();

	/**
	 * Mapping of storage versions to all store names which are used as output
	 * by global migrators in a specific version.
	 */
	private final SetMap<EStorageSystemVersion, String> globalOutputStores = new SetMap<>();

	/**
	 * Mapping of storage versions to all store names which are used as input
	 * by global migrators in a specific version.
	 */
	private final SetMap<EStorageSystemVersion, String> globalInputStores = new SetMap<>();

	/**
	 * Mapping of storage versions to the migrators of version specific
	 * project-related stores.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> projectMigrators = new TwoDimHashMap<>();

	/**
	 * Mapping of storage versions to all store names which are used as output
	 * by project migrators in a specific version.
	 */
	private final SetMap<EStorageSystemVersion, String> projectOutputStores = new SetMap<>();


	/**
	 * Mapping of storage versions to all store names which are used as input
	 * by project migrators in a specific version.
	 */
	private final SetMap<EStorageSystemVersion, String> projectInputStores = new SetMap<>();

	/**
	 * Mapping of storage versions to new renamed store names.
	 */
	private final TwoDimHashMap<EStorageSystemVersion, String, String> newStoreNames = new TwoDimHashMap<>();

	/**
	 * Mapping of storage versions to store names which should be checked for
	 * deletion.
	 */
	private final SetMap<EStorageSystemVersion, String> storeDeletions = new SetMap<>();

	/**
	 * Registration order matters: deletions and renames are registered before any discovered
	 * migrator.
	 */
	@VisibleForTesting
	public StorageMigrationRegistry() {
		registerStoreDeletions();
		registerStoreRenames();
		discoverStorageMigrators();
	}

	/**
	 * Discovers storage migrators by calling MelnevoServiceLoader with the {@link IStorageMigrator} class.
	 */
	private void discoverStorageMigrators() {
		MelnevoServiceLoader.loadAll(IStorageMigrator.class).forEach(this::registerDiscoveredMigrator);
	}

	/**
	 * Registers the given migrator to the appropriate stores as a global or project migrator depending on the migrators self-specified type.
	 */
	private void registerDiscoveredMigrator(IStorageMigrator storageMigrator) {
		// The primary store and the additional stores are collected into a set, so a name listed
		// twice is registered only once.
		if (storageMigrator instanceof ISingleStoreMigrator) {
			ISingleStoreMigrator singleStoreMigrator = (ISingleStoreMigrator) storageMigrator;
			Set<String> stores = new HashSet<>();
			stores.add(singleStoreMigrator.getStoreName());
			stores.addAll(singleStoreMigrator.getAdditionalStoreNames());
			for (String store : stores) {
				switch (storageMigrator.getType()) {
				case GLOBAL:
					registerGlobalMigrator(store, singleStoreMigrator);
					break;
				case PROJECT:
					registerProjectMigrator(store, singleStoreMigrator);
					break;
				// Only reachable if the migrator type enum gains a value this switch does not
				// handle.
				default:
					throw new AssertionError("Unknown storage migrator type: " + storageMigrator.getType());
				}
			}
		} else if (storageMigrator instanceof IMultiStoreMigrator) {
			IMultiStoreMigrator multiStoreMigrator = (IMultiStoreMigrator) storageMigrator;
			switch (storageMigrator.getType()) {
			case GLOBAL:
				registerGlobalMultiStoreMigrator(multiStoreMigrator);
				break;
			case PROJECT:
				registerMultiStoreMigrator(multiStoreMigrator, projectMigrators, projectInputStores, projectOutputStores);
				break;
			default:
				throw new AssertionError("Unknown storage migrator type: " + storageMigrator.getType());
			}
		}
	}

	/**
	 * Creation is synchronized so concurrent callers share a single registry and service discovery
	 * runs only once.
	 */
	public static synchronized StorageMigrationRegistry getInstance() {
		if (instance == null) {
			instance = new StorageMigrationRegistry();
		}
		return instance;
	}

	private void registerStoreDeletions() {
		registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V119, "javascript-source-mappings");
		registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V119, "javascript-sourcemap-versions");
		registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V121, "analysis-profile-edit-versions");
		registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V157, "retrospective-index");
		registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V183, "user-activity");
		registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V199, "dot-net-method-mappings");
		registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V199, "dot-net-program-versions");
	}

	private void registerStoreRenames() {
		registerStoreRenaming("user-recently-viewed-branches", EStorageSystemVersion.STORAGE_SYSTEM_V109, "user-recently-interacted-branches");
		registerStoreRenaming("external-analysis-results", EStorageSystemVersion.STORAGE_SYSTEM_V216, "external-analysis-uploads");
	}

	/**
	 * This method registers an {@link IStorageMigrator} for a specific
	 * version.
	 * <p>
	 * There are some checks for the given {@link IStorageMigrator} to ensure
	 * that the registered {@link #globalOutputStores} remain consistent.
	 */
	@VisibleForTesting
	/* package */ synchronized void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, globalMigrators, globalInputStores, globalOutputStores);
	}

	/**
	 * This method registers an {@link IMultiStoreMigrator} for a
	 * specific version.
	 * <p>
	 * There are some checks for the given {@link IStorageMigrator} to ensure
	 * that the registered {@link #globalOutputStores} remain consistent.
	 */
	@VisibleForTesting
	/* package */ synchronized void registerGlobalMultiStoreMigrator(IMultiStoreMigrator migrator) {
		registerMultiStoreMigrator(migrator, globalMigrators, globalInputStores, globalOutputStores);
	}
	
	/**
	 * This method registers an {@link IStorageMigrator} for a specific
	 * project store.
	 * <p>
	 * There are some checks for the given {@link IStorageMigrator} to ensure
	 * that the registered {@link #projectOutputStores} remain consistent.
	 */
	@VisibleForTesting
	/* package */ synchronized void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, projectMigrators, projectInputStores, projectOutputStores);
	}

	/**
	 *  This method registers an {@link IMultiStoreMigrator} that migrates several stores together.
	 */
	private static synchronized void registerMultiStoreMigrator(IMultiStoreMigrator migrator, TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators, 
			SetMap<EStorageSystemVersion, String> migratedInputStores, SetMap<EStorageSystemVersion, String> migratedOutputStores) {
		EStorageSystemVersion version = migrator.getVersion();
		Set<String> inputStores = migratedInputStores.getCollectionOrEmpty(version);
		Set<String> outputStores = migratedOutputStores.getCollectionOrEmpty(version);
		Set<String> migratorInputStores = migrator.getInputStoreNames();
		Set<String> migratorOutputStores = migrator.getOutputStoreNames();

		// The check is per version: the same input or output store may be used by different
		// migrators only if they belong to different versions.
		List<String> conflictingInputStores = CollectionUtils.filter(
				migratorInputStores,
				migratorInputStore -> inputStores.stream().anyMatch(inputStore -> inputStore.equals(migratorInputStore)));

		List<String> conflictingOutputStores = CollectionUtils.filter(
				migratorOutputStores,
				migratorOutputStore -> outputStores.stream()
						.anyMatch(outputStore -> outputStore.equals(migratorOutputStore)));

		CCSMAssert.isTrue(conflictingInputStores.isEmpty(),
				() -> "Multiple migrations use the same input stores in storage system version " + version + ": "
						+ conflictingInputStores);
		CCSMAssert.isTrue(conflictingOutputStores.isEmpty(),
				() -> "Multiple migrations use the same output stores in storage system version " + version + ": "
						+ conflictingOutputStores);

		// The migrator is keyed only by its input names; output names are recorded solely for
		// conflict checks.
		migratorInputStores.forEach(storeName -> migrators.putValue(version, storeName, migrator));
		migratedInputStores.addAll(version, migratorInputStores);
		migratedOutputStores.addAll(version, migratorOutputStores);
	}

	/**
	 * Registers a store for deletion that should be applied to a specific
	 * {@link EStorageSystemVersion}.
	 */
	@VisibleForTesting
	/* package */ synchronized void registerStoreDeletion(EStorageSystemVersion storageSystemVersion, String storeName) {
		storeDeletions.add(storageSystemVersion, storeName);
	}

	/**
	 * This method registers a rename for a specific version.
	 * <p>
	 * There is a check for the given store to protect {@link #newStoreNames} from
	 * being accessed twice.
	 */
	@VisibleForTesting
	/* package */ synchronized void registerStoreRenaming(String storeName, EStorageSystemVersion targetVersion,
			String newStoreName) {
		// Rejects a second rename of the same store in one version. The next check rejects a
		// rename whose target is itself the source of a rename in that version, e.g. a to b when b
		// to c already exists.
		CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, storeName) == null, () -> "May not register "
				+ "multiple renamings for store " + storeName + " in version " + targetVersion);
		CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, newStoreName) == null, () -> "May not register "
				+ "circular renamings for store " + storeName + " in version " + targetVersion);
		newStoreNames.putValue(targetVersion, storeName, newStoreName);
	}

	private static void registerMigrator(String storeName, IStorageMigrator migrator,
			TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
			SetMap<EStorageSystemVersion, String> migratedInputStores, SetMap<EStorageSystemVersion, String> migratedOutputStores) {
		EStorageSystemVersion version = migrator.getVersion();
		// A single-store migrator counts its store as both input and output. A second migrator for
		// that store in the same version therefore fails, and it also fails against a multi-store
		// migrator using that name.
		CCSMAssert.isFalse(migratedInputStores.getCollectionOrEmpty(version).contains(storeName),
				() -> "Can't use store " + storeName + " as input multiple times for version " + version);
		CCSMAssert.isFalse(migratedOutputStores.getCollectionOrEmpty(version).contains(storeName),
				() -> "Can't use store " + storeName + " as output multiple times.");

		migrators.putValue(version, storeName, migrator);
		migratedInputStores.add(version, storeName);
		migratedOutputStores.add(version, storeName);
	}

	/**
	 * Returns a {@link Map} of registered {@link IStorageMigrator}s for the
	 * given version specific project stores. Keys represent the respective store
	 * names, values represent the store specific migrators.
	 */
	public Map<String, IStorageMigrator> getProjectMigrators(EStorageSystemVersion storageSystemVersion) {
		// The returned map may be the registry's internal map, so callers should not modify it.
		return getMapOrEmpty(projectMigrators.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns a {@link Map} of registered {@link IStorageMigrator}s for the
	 * given version specific global stores. Keys represent the respective store
	 * names, values represent the store specific migrators.
	 */
	public Map<String, IStorageMigrator> getGlobalMigrators(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(globalMigrators.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns a map from old store names to new names of renamed stores.
	 */
	public Map<String, String> getStoreRenames(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(newStoreNames.getSecondMap(storageSystemVersion));
	}

	/**
	 * Returns a set of store names that were marked as deleted in that version
	 * and that should be deleted.
	 */
	public Set<String> getStoreDeletionPatterns(EStorageSystemVersion storageSystemVersion) {
		return storeDeletions.getCollectionOrEmpty(storageSystemVersion);
	}

	/**
	 * Retrieves the Map referenced by the given Map where the references may also
	 * be null and then returns the Map.
	 *
	 * @return the map or a static empty map.
	 */
	private static <K, V> Map<K, V> getMapOrEmpty(Map<K, V> map) {
		if (map == null) {
			return CollectionUtils.emptyMap();
		}

		return map;
	}

	/**
	 * Returns the set of all versions registered in the {@link StorageMigrationRegistry}.
	 */
	@VisibleForTesting
	public Set<EStorageSystemVersion> getRegisteredStorageSystemVersions() {
		Set<EStorageSystemVersion> registeredVersions = new HashSet<>();

		// Output stores are left out, because every migrator is already covered by its input store
		// names.
		registeredVersions.addAll(storeDeletions.getKeys());
		registeredVersions.addAll(newStoreNames.getFirstKeys());
		registeredVersions.addAll(globalInputStores.getKeys());
		registeredVersions.addAll(projectInputStores.getKeys());

		return registeredVersions;
	}
}

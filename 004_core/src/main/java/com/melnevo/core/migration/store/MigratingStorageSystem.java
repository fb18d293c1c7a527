/*
 * Wraps a target storage system so that each opened store goes through the migrator whose key
 * equals the store name or whose pattern matches it. Pointwise migrators wrap the target store and
 * migrate entries as they are written. Batch migrators wrap it in a store that is remembered for
 * later. Multi-store migrators share one MultiStoreMigratingStorageSystem per migrator, which
 * hands out its temporary input stores. batchMigrate then runs the remembered batch stores first,
 * and after them each multi-store system once.
 */
package com.melnevo.core.migration.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A storage system that wraps a target storage system, supports automatically migrating stores, and migrated values on
 * write.
 */
class MigratingStorageSystem implements IStorageSystem {

	/**
	 * Filled by getSimpleMigratingStore in the order stores are opened, so batchMigrate handles
	 * every batch store opened so far.
	 */
	private final List<BatchMigratingStore> batchMigratingStores = new ArrayList<>();
	/**
	 * One entry per input store name of a multi-store migrator, so several keys can point to the
	 * same system.
	 */
	private final Map<String, MultiStoreMigratingStorageSystem> multiStoreMigratingStorageSystemByName = new HashMap<>();
	private final Map<String, IStorageMigrator> storageMigrators;
	private final IFactory<IStore, StorageException> tempStoreFactory;
	private final IStorageSystem targetStorageSystem;
	private final IndexSchema schema;

	protected MigratingStorageSystem(
			EStorageSystemVersion storageSystemVersion,
			IStorageSystem targetStorageSystem,
			IndexSchema schema,
			IFactory<IStore, StorageException> tempStoreFactory,
			Map<String, IStorageMigrator> storageMigrators
	) {
		this.targetStorageSystem = targetStorageSystem;
		this.tempStoreFactory = tempStoreFactory;
		this.storageMigrators = storageMigrators;
		this.schema = schema;

		// Fails at construction if any migrator belongs to a different storage system version than
		// the one given.
		storageMigrators.values().forEach(storageMigrator -> CCSMAssert.isTrue(
				storageMigrator.getVersion() == storageSystemVersion,
				() -> "Storage system version of storage migrator "
						+ storageMigrator.getVersion() + " and storage system version of the migrating storage system "
						+ storageSystemVersion + " must match "
		));
	}

	/**
	 * Performs all pending migrations for all stores.
	 */
	public void batchMigrate() throws StorageException {

		for (BatchMigratingStore batchMigratingStore : batchMigratingStores) {
			batchMigratingStore.batchMigrate();
		}

		// A migrator with inputs "a" and "b" has two map entries for one system; distinct makes
		// sure that system migrates only once.
		for (MultiStoreMigratingStorageSystem storageSystem : multiStoreMigratingStorageSystemByName.values()
				.stream()
				.distinct()
				.toList()) {
			storageSystem.batchMigrate();
		}
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		IStorageMigrator storageMigrator = getStorageMigrator(name);
		IStore migratedStore;

		// When no migrator matches, storageMigrator is null, the instanceof test fails and the
		// simple path returns the target store unwrapped.
		if (storageMigrator instanceof IMultiStoreMigrator) {
			migratedStore = getMultiStoreMigratingStore(name, (IMultiStoreMigrator) storageMigrator);
		} else {
			migratedStore = getSimpleMigratingStore(name, storageMigrator);
		}

		return migratedStore;
	}

	/**
	 * Returns the first entry whose key equals the name or whose optional pattern matches the
	 * whole name, or null if none does; when several could match, map iteration order picks the
	 * winner.
	 */
	private IStorageMigrator getStorageMigrator(String name) {
		return storageMigrators.entrySet().stream().filter(
				entry -> entry.getKey().equals(name) || entry.getValue().getStoreNamePattern().map(
						pattern -> pattern.matcher(name)
								.matches()).orElse(false)
		).map(Map.Entry::getValue).findFirst().orElse(null);
	}

	private IStore getMultiStoreMigratingStore(
			String storeName,
			IMultiStoreMigrator multiStoreMigrator
	) throws StorageException {
		// The system is created on the first open of any of its input names and cached under all
		// of them, so later opens of sibling inputs reuse the same temporary stores.
		MultiStoreMigratingStorageSystem storageSystem = multiStoreMigratingStorageSystemByName.get(storeName);
		if (storageSystem == null) {
			storageSystem = new MultiStoreMigratingStorageSystem(
					multiStoreMigrator,
					targetStorageSystem,
					tempStoreFactory
			);
			for (String inputStoreName : multiStoreMigrator.getInputStoreNames()) {
				multiStoreMigratingStorageSystemByName.put(
						inputStoreName,
						storageSystem
				);
			}
		}
		// The multi-store system throws StorageException if storeName is not one of its input
		// stores.
		return storageSystem.openStore(storeName);
	}

	private IStore getSimpleMigratingStore(
			String name,
			IStorageMigrator storageMigrator
	) throws StorageException {
		// Returned unchanged when the migrator is null or is neither pointwise nor batch.
		IStore migratedStore = targetStorageSystem.openStore(name);

		if (storageMigrator instanceof IPointwiseStorageMigrator) {
			migratedStore = new PointwiseMigratingStore(migratedStore, (IPointwiseStorageMigrator) storageMigrator);
		} else if (storageMigrator instanceof IBatchStorageMigrator) {
			BatchMigratingStore batchMigratingStore = new BatchMigratingStore(
					tempStoreFactory,
					migratedStore,
					name,
					schema,
					(IBatchStorageMigrator) storageMigrator
			);
			// Kept so that batchMigrate can run this store's deferred migration later.
			batchMigratingStores.add(batchMigratingStore);
			migratedStore = batchMigratingStore;
		}

		return migratedStore;
	}

	@Override
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	public int getStorageSystemId() {
		throw new UnsupportedOperationException();
	}
}

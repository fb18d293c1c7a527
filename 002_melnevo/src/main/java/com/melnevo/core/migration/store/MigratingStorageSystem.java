package com.melnevo.core.migration.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A wrapper {@link IStorageSystem} that wraps the storage system used by the
 * storage manager to migrate between storage system versions.
 */
/* package */ class MigratingStorageSystem implements IStorageSystem {

	/** The version this storage system is representing. */
	private final EStorageSystemVersion storageSystemVersion;

	/**
	 * All the {@link BatchMigratingStore}s instantiated by this
	 * {@link MigratingStorageSystem} and that need to migrate their
	 * delegate stores.
	 */
	private final List<BatchMigratingStore> batchMigratingStores = new ArrayList<>();

	/**
	 * All the {@link MultiStoreMigratingStorageSystem}s instantiated by this
	 * {@link MigratingStorageSystem} and that need to migrate their delegate
	 * stores. Since {@link MultiStoreMigratingStorageSystem}s provide access
	 * to several {@link IStore}s of possibly different names, they are mapped
	 * in a map from store name to storage system. Keys are the names of
	 * {@link IMultiStoreMigrator#getInputStoreNames()}.
	 */
	private final Map<String, MultiStoreMigratingStorageSystem> multiStoreMigratingStorageSystemByName = new HashMap<>();

	/** Mapping of store name to migrator that migrates that store. */
	private final Map<String, IStorageMigrator> storageMigrators;

	/** The factory to create the temporary stores to migrate in. */
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/** The storage system that new stores are opened in. */
	private final IStorageSystem targetStorageSystem;

	/**
	 * Creates a migrating storage system for the given version. All given
	 * migrators must belong to that version.
	 */
	/* package */ protected MigratingStorageSystem(EStorageSystemVersion storageSystemVersion,
			IStorageSystem targetStorageSystem, IFactory<IStore, StorageException> tempStoreFactory,
			Map<String, IStorageMigrator> storageMigrators) {
		this.storageSystemVersion = storageSystemVersion;
		this.targetStorageSystem = targetStorageSystem;
		this.tempStoreFactory = tempStoreFactory;
		this.storageMigrators = storageMigrators;
		// Fails at construction if any migrator belongs to another version, so a system never
		// mixes migrations from different versions.
		storageMigrators.values().forEach(storageMigrator -> {
			CCSMAssert.isTrue(storageMigrator.getVersion() == storageSystemVersion,
					() -> "Storage system version of storage migrator " + storageMigrator.getVersion() + " and " +
							"storage system version of the migrating storage system " + storageSystemVersion + " " +
							"must match ");
		});

	}

	public EStorageSystemVersion getStorageSystemVersion() {
		return storageSystemVersion;
	}

	/**
	 * Performs all the batch migrations necessary to migrate to the target
	 * storage system version. This includes the migrations of all
	 * {@link BatchMigratingStore}s and
	 * {@link MultiStoreMigratingStorageSystem}s, calling the consumer prior to
	 * the migration of every store/storage system with the names of the target
	 * stores.
	 */
	public void batchMigrate(Consumer<Set<String>> statusCallback) throws StorageException {
		// Batch stores are only listed here once openStore has been called for their name; a store
		// that was never opened is not migrated.
		for (BatchMigratingStore batchMigratingStore : batchMigratingStores) {
			statusCallback.accept(Set.of(batchMigratingStore.getTargetStoreName()));
			batchMigratingStore.batchMigrate();
		}
		// Several input names map to the same multi-store system, so distinct() keeps each system
		// from being migrated and reported more than once.
		for (MultiStoreMigratingStorageSystem storageSystem : multiStoreMigratingStorageSystemByName.values().stream()
				.distinct().toList()) {
			statusCallback.accept(storageSystem.getTargetStoreNames());
			storageSystem.batchMigrate();
		}
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		// With no migrator the store is passed straight through to the target system; otherwise
		// the migrator kind decides which wrapper is returned.
		return switch (getStorageMigrator(name)) {
			case null -> targetStorageSystem.openStore(name);
			case ISingleStoreMigrator singleStoreMigrator -> getSingleMigratingStore(name, singleStoreMigrator);
		case IMultiStoreMigrator multiStoreMigrator -> getMultiStoreMigratingStore(name, multiStoreMigrator);
	};
	}

	/**
	 * Returns the {@link IStorageMigrator} that migrates the store with the
	 * given name.
	 */
	private IStorageMigrator getStorageMigrator(String name) {
		// A migrator matches either by exact store name or by its optional name pattern. If
		// several match, the first in map iteration order wins, and that order is unspecified for
		// a plain map.
		return storageMigrators.entrySet().stream()
				.filter(entry -> entry.getKey().equals(name) || entry.getValue().getStoreNamePattern()
						.map(pattern -> pattern.matcher(name).matches()).orElse(false))
				.map(Map.Entry::getValue).findFirst().orElse(null);
	}

	/**
	 * Sets up the {@link MultiStoreMigratingStorageSystem} to migrate the given
	 * {@link IMultiStoreMigrator} and returns the store with the given name
	 * from it.
	 */
	private IStore getMultiStoreMigratingStore(String storeName, IMultiStoreMigrator multiStoreMigrator) throws StorageException {
		// One system is shared by all input stores of a multi-store migrator, so it is created
		// once and registered under every input name. Opening a name that is not an input then
		// fails in its openStore.
		MultiStoreMigratingStorageSystem storageSystem = multiStoreMigratingStorageSystemByName.get(storeName);
		if (storageSystem == null) {
			storageSystem = new MultiStoreMigratingStorageSystem(multiStoreMigrator, targetStorageSystem, tempStoreFactory);
			for (String inputStoreName : multiStoreMigrator.getInputStoreNames()) {
				multiStoreMigratingStorageSystemByName.put(inputStoreName, storageSystem);
			}
		}
		return storageSystem.openStore(storeName);
	}

	/**
	 * Creates a store {@link #openStore(String) to open} a store that is
	 * migrated based on the given {@link ISingleStoreMigrator}.
	 */
	private IStore getSingleMigratingStore(String name, ISingleStoreMigrator storageMigrator)
			throws StorageException {
		// The real store is opened first so the wrapper can read its existing content.
		IStore baseStore = targetStorageSystem.openStore(name);
		return switch(storageMigrator) {
			case IPointwiseStorageMigrator pointwiseStorageMigrator ->
				new PointwiseMigratingStore(baseStore, pointwiseStorageMigrator);
		case IBatchStorageMigrator batchStorageMigrator -> {
			BatchMigratingStore batchMigratingStore = new BatchMigratingStore(tempStoreFactory, baseStore, name,
					batchStorageMigrator);
				// Only batch wrappers are recorded, because pointwise wrappers migrate when they
				// are accessed and need no later batchMigrate step.
				batchMigratingStores.add(batchMigratingStore);
				yield batchMigratingStore;
			}
		};
	}

	@Override
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	public int getStorageSystemId() {
		throw new UnsupportedOperationException();
	}
}

package com.melnevo.core.migration.store;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Store implementation that postpones the actual data migration until a dedicated call to
 * {@link #batchMigrate()}.
 */
/* package */ class BatchMigratingStore extends DelegatingStore {

	/** Migrator implementation that is delegated to in the batch method. */
	private final IBatchStorageMigrator migrator;

	/**
	 * Temporary store the output of the migrator is written to, which is then copied over to the target store.
	 */
	private final IStore temporaryTargetStore;

	/** The store migrated objects are written to. */
	private final IStore targetStore;

	/** Schema including the new store for which this method is used. */
	private final IndexSchema targetSchema;

	/** Name of the new store to which this method should write. */
	private final String targetStoreName;

	/** Factory method for additional temporary stores needed for the batch migration. */
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/** Constructor. */
	public BatchMigratingStore(
			IFactory<IStore, StorageException> tempStoreFactory,
			IStore targetStore,
			String targetStoreName,
			IndexSchema targetSchema,
			IBatchStorageMigrator migrator) throws StorageException {
		// Input store of batch migration wrapped within a temporary store
		super(tempStoreFactory.create());
		// The migrator output goes to a separate temporary store first, so the target store is
		// only written once the migrator has finished without error.
		temporaryTargetStore = tempStoreFactory.create();
		this.tempStoreFactory = tempStoreFactory;
		this.targetStore = targetStore;
		this.migrator = migrator;
		this.targetSchema = targetSchema;
		this.targetStoreName = targetStoreName;
	}

	/** Runs the actual migration. */
	public void batchMigrate() throws StorageException {
		// This store, whose delegate holds the collected input, is passed as the migrator input,
		// so the migrator reads the data written before this call.
		migrator.migrate(this, temporaryTargetStore, tempStoreFactory);

		// (Re-)copy target store.
		StorageUtils.copyStore(temporaryTargetStore, targetStore);

		// Copying raw entries does not update the head pointers of a branched store, so they are
		// recalculated from the copied commits.
		if (isBranchedStore()) {
			IStore branchStore = applyStoreOptions();
			new CommitLayeringBranchingLayer(branchStore, new PlainCommitLayeringDataLayout()).recalculateHeadCommitPointers();
		}
	}

	/**
	 * Creates an IStore instance that applies the options of the target store's schema entry on the raw
	 * {@link IStore} implementation.
	 */
	private IStore applyStoreOptions() throws StorageException {
		// The schema options must be applied first, so that the branching layer sees the target in
		// the same encoding it uses at run time.
		return IndexSchema
				.applyStoreOptions(targetSchema.getEntry(targetStoreName), targetStore, true, null, null, null);
	}

	/** Checks whether the target store uses the {@link EStorageOption#BRANCHED}. */
	private boolean isBranchedStore() throws StorageException {
		SchemaEntry schemaEntry = targetSchema.getEntry(targetStoreName);
		// A missing schema entry fails here with a clear message, before any options are read.
		if (schemaEntry == null) {
			throw new StorageException("No schema entry found for store " + targetStoreName);
		}
		return schemaEntry.usesOption(EStorageOption.BRANCHED);
	}
}

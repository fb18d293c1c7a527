package org.solmerio.engine.persistence.store.capability;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Capability of a database that can write a consistent snapshot of all its data.
 */
public interface ISnapshotBackupCapability extends IStorageSystemCapability {

	/** Passes all stores of a consistent snapshot of the database to the consumer. */
	void createSnapshotBackup(ISnapshotConsumer consumer) throws StorageException, IOException;

	/** Receives the stores of a snapshot one after the other. */
	interface ISnapshotConsumer {

		/** Called before the entries of the store of the given storage system (partition). */
		void startStore(String partitionName, String storeName) throws IOException;

		/** Called for each entry of the current store. */
		void writeKeyValue(byte[] key, byte[] value) throws IOException;

		/** Called after the last entry of the current store. */
		void endStore() throws IOException;
	}
}

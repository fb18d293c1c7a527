package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Capability of a database that can provide read-only views of a point-in-time snapshot.
 */
public interface ISnapshotReadCapability extends IStorageSystemCapability {

	/** Opens a view of the current state of the database for reading the given storage system. */
	ISnapshotReadView openSnapshotReadView(String storageSystemName) throws StorageException;

	/** A read-only view of a snapshot, which must be closed after use. */
	interface ISnapshotReadView extends AutoCloseable {

		/** Returns a provider reading the snapshot. */
		IStorageSystemProvider getProvider();

		/** Releases the snapshot. */
		@Override
		void close();
	}
}

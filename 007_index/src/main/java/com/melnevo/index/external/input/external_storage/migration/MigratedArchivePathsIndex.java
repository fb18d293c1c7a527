/*
 * Global key-only index that records archive paths already written to external storage. A path
 * counts as migrated exactly when it is stored as a key. Every add, lookup, listing and clear runs
 * under the same named lock on the delegate, so these operations do not interleave.
 */
package com.melnevo.index.external.input.external_storage.migration;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Stores paths of the referenced analysis files from the internal archive that were already written to the external
 * storage.
 */
@NullMarked
@Index(name = "migrated-archive-paths", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class MigratedArchivePathsIndex implements IGlobalIndex {

	// Shared by all four methods; giving one of them a different lock name would let it run
	// alongside the others.
	private static final String LOCK_SUFFIX = "LOCK";

	private final KeysOnlyIndex<String> delegate;

	public MigratedArchivePathsIndex(IStore store) {
		this.delegate = KeysOnlyIndex.forString(store);
	}

	public void addMigratedPath(String archivePath) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.storeKey(archivePath));
	}

	public boolean wasMigrated(String archivePath) throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX, () -> delegate.hasKey(archivePath));
	}

	public List<String> getAllPaths() throws StorageException {
		// The list is taken while the lock is held, so no add or clear can change it during the
		// read.
		return delegate.computeLocked(LOCK_SUFFIX, delegate::listKeys);
	}

	public void clear() throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, delegate::clear);
	}
}

package com.melnevo.index.repository.git.autogc;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Global index to keep track of Git repositories that should be garbage collected.
 */
@Index(name = PendingGarbageCollectionIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class PendingGarbageCollectionIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "pending-garbage-collection";

	/**
	 * Shared lock name so request and pop never interleave and a request made during a pop is not
	 * removed unseen.
	 */
	private static final String LOCK_SUFFIX = "update";

	/**
	 * Only the keys carry meaning; an empty value marks a repository path as pending.
	 */
	private static final byte[] DUMMY_VALUE = new byte[0];

	private final ValueIndex<byte[]> delegateIndex;

	public PendingGarbageCollectionIndex(IStore store) {
		this.delegateIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Schedules a garbage collection on the repository under given path.
	 */
	public void requestGC(String repositoryPath) throws StorageException {
		// Setting the same path twice leaves a single entry, so duplicate requests cause one gc.
		delegateIndex.runLocked(LOCK_SUFFIX, () -> delegateIndex.setValue(repositoryPath, DUMMY_VALUE));
	}

	/**
	 * Returns and removes all scheduled garbage collections as a list of repository paths.
	 */
	public List<String> popPendingGCs() throws StorageException {
		// Local holder class, since the lambda cannot assign a local variable directly.
		class GetAllKeysCallback {
			private List<String> values;
		}
		GetAllKeysCallback callback = new GetAllKeysCallback();
		delegateIndex.runLocked(LOCK_SUFFIX, () -> {
			// Reading the keys and clearing them under one lock ensures no entry is both returned
			// and kept, or dropped without being returned.
			callback.values = delegateIndex.getAllKeys();
			delegateIndex.removeAllEntries();
		});
		return callback.values;
	}

	/**
	 * Returns all scheduled garbage collections as a list of repository paths.
	 */
	@VisibleForTesting
	public List<String> readPendingGCs() throws StorageException {
		// Reads without the lock and without removing entries.
		return delegateIndex.getAllKeys();
	}
}

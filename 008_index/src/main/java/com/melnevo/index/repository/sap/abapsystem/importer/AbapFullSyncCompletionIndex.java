package com.melnevo.index.repository.sap.abapsystem.importer;

import java.time.Instant;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Index storing the completion time of the latest full synchronization for each SAP connection configuration.
 */
@Index(name = "abap-full-sync-completion")
public class AbapFullSyncCompletionIndex implements IGlobalIndex {

	private final ValueIndex<Instant> delegate;

	public AbapFullSyncCompletionIndex(IStore store) {
		// Values are keyed by configuration ID and stored as serialized Instants.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Record that a full synchronization for the given SAP connection configuration just completed. */
	public void recordCompletion(String configurationId) throws StorageException {
		// The current time is taken when this is called, so call it only after the synchronization
		// really finished. A later call overwrites the earlier time.
		delegate.setValue(configurationId, Instant.now());
	}

	/** Returns the completion time of the latest full synchronization, or null if never performed. */
	public @Nullable Instant getCompletionTime(String configurationId) throws StorageException {
		return delegate.getValue(configurationId);
	}
}

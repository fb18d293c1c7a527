package com.melnevo.index.external.input.external_storage;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Global index keeping track of all configured external storage backends.
 */
@Index(name = "external-storage-backends", options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class ExternalStorageBackendIndex implements IGlobalIndex, IExternalStorageProvider {

	// Entries are keyed by the display name as given, not by the normalized name.
	private final ValueIndex<ExternalStorageBackend> delegate;

	/**
	 * Creates the index.
	 */
	public ExternalStorageBackendIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Sets the given external storage backend.
	 */
	public void setExternalStorageBackend(ExternalStorageBackend externalStorageBackend) throws StorageException {
		// The key is the display name, so setting a backend with an existing name overwrites it,
		// and a rename leaves the old entry in place.
		delegate.setValue(externalStorageBackend.externalStorageBackendName(), externalStorageBackend);
	}

	/**
	 * Returns the external storage backend for the given name if existing.
	 */
	public Optional<ExternalStorageBackend> getExternalStorageBackend(String name) throws StorageException {
		// A missing name yields an empty Optional rather than an exception.
		return Optional.ofNullable(delegate.getValue(name));
	}

	/**
	 * Returns all configured external storage backends.
	 */
	public UnmodifiableList<ExternalStorageBackend> getAllExternalStorageBackends() throws StorageException {
		// Only the values are returned; the keys (display names) are dropped because each value
		// carries its own name.
		return delegate.getAllEntries().getSecondList();
	}

	/**
	 * Removes the given external storage backend definition from the index
	 */
	public void deleteExternalStorageBackend(ExternalStorageBackend externalStorageBackend) throws StorageException {
		// Deletion goes by name only, so any backend stored under the same name is removed,
		// whatever its other fields are.
		deleteExternalStorageBackendByName(externalStorageBackend.externalStorageBackendName());
	}

	/**
	 * Removes the given external storage backend definition from the index
	 */
	private void deleteExternalStorageBackendByName(String externalStorageBackendName) throws StorageException {
		delegate.removeValue(externalStorageBackendName);
	}
}

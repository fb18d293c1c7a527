/*
 * Global index, compressed and included in backups, that stores external storage configurations
 * keyed by their id() through a ValueIndex delegate. It also serves as the
 * IExternalStorageProvider that ExternalStorageLookup queries by storage name.
 */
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
 * An index that manages external storages on a Melnevo instance.
 */
@Index(name = "external-storage-backends", options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP}, valueClasses = {
		S3ExternalStorageConfiguration.class,
		FileSystemExternalStorageConfiguration.class})
public class ExternalStorageBackendIndex implements IGlobalIndex, IExternalStorageProvider {

	private final ValueIndex<IExternalStorageConfiguration> delegate;

	public ExternalStorageBackendIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Replaces or adds a new external storage with the given parameters. */
	public void setExternalStorageBackend(IExternalStorageConfiguration externalStorageConfiguration
	) throws StorageException {
		// The key is id(), so storing a configuration whose id is already present replaces the
		// older entry. For file system configurations the id is the name.
		delegate.setValue(externalStorageConfiguration.id(), externalStorageConfiguration);
	}

	@Override
	public Optional<IExternalStorageConfiguration> getExternalStorageBackend(String id)
			throws StorageException {
		// An unknown id yields an empty Optional rather than an exception.
		return Optional.ofNullable(this.delegate.getValue(id));
	}

	public UnmodifiableList<IExternalStorageConfiguration> getAllExternalStorageConfigurations() throws StorageException {
		// getAllEntries returns key and value lists, and only the second list, the configurations,
		// is returned.
		return this.delegate.getAllEntries().getSecondList();
	}

	/** Removes the {@code configuration} from this index, if it exists. */
	public void deleteExternalStorageBackend(IExternalStorageConfiguration configuration) throws StorageException {
		// Removal goes by id() alone, so the stored entry with that id is removed even if its
		// other fields differ from configuration.
		this.delegate.removeValue(configuration.id());
	}
}

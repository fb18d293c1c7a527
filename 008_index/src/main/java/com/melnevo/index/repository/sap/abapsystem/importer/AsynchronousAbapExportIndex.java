package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * The index storing all function unit ids (IDs of the stored batchjobs) of scheduled asynchronous ABAP exports and
 * their ABAP connector ID.
 * <p>
 * The configuration ID of the ABAP connector is used as index key, so there is at most one scheduled export per
 * connector.
 */
@Index(name = "asynchronous-abap-export", options = { EStorageOption.COMPRESSED })
public class AsynchronousAbapExportIndex implements IGlobalIndex {

	private final ValueIndex<AsynchronousAbapExport> delegate;

	/** Creates the index delegating to the given store. */
	public AsynchronousAbapExportIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Fetches all scheduled abap exports that are scheduled but not yet returned. */
	public List<AsynchronousAbapExport> getAllScheduledAbapExports() throws StorageException {
		// Returns the values only, in the order the store returns them.
		return delegate.getAllEntries().getSecondList();
	}

	/** Adds the given scheduled ABAP export (processed by the given ABAP connector) to the index. */
	public void addScheduledAsynchronousAbapExport(String functionUnitId, String configurationId) throws StorageException {
		AsynchronousAbapExport asynchronousAbapExport = new AsynchronousAbapExport(functionUnitId, configurationId);
		String key = asynchronousAbapExport.getKey();
		if (delegate.getValue(key) != null) {
			throw new StorageException(
					"Trying to store scheduled ABAP export, but index contains already an entry with key " + key);
		}
		delegate.setValue(key, asynchronousAbapExport);
	}

	/**
	 * @return true if there is a scheduled ABAP export for the ABAP connector with the given ID, false otherwise.
	 */
	public boolean hasScheduledExportFor(String configurationId) throws StorageException {
		// A true result blocks new asynchronous scheduling for this connector until the entry is
		// removed.
		return delegate.getValue(configurationId) != null;
	}

	public @Nullable AsynchronousAbapExport getScheduledExportFor(String configurationId) throws StorageException {
		return delegate.getValue(configurationId);
	}

	/** Removes the given scheduled export from the index. */
	public void removeScheduledAbapExport(AsynchronousAbapExport scheduledExport) throws StorageException {
		// Removes by connector id, so it removes whatever entry is currently stored for that
		// connector, even if its job id differs.
		delegate.removeValue(scheduledExport.getKey());
	}

}

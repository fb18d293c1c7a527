package com.melnevo.index.repository.sap.abapsystem;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that holds asynchronous ABAP exports that were started in an SAP system, but where the
 * result is not yet available because e.g. the SAP background job is still running/queued.
 */
@Index(name = "asynchronous-abap-export", options = { EStorageOption.COMPRESSED })
public class AsynchronousAbapExportIndex implements IGlobalIndex {

    private final ValueIndex<AsynchronousAbapExport> delegate;

    /** Constructor. */
    public AsynchronousAbapExportIndex(IStore store) {
        // Values are stored with Java serialization, keyed by AsynchronousAbapExport.getKey().
        delegate = ValueIndex.forSerializable(store);
    }

    /** Returns all scheduled asynchronous ABAP exports. */
    public List<AsynchronousAbapExport> getAllScheduledAbapExports() throws StorageException {
        return delegate.getAllEntries().extractSecondList();
    }

    /** Adds a scheduled asynchronous ABAP export. */
    public void addScheduledAsynchronousAbapExport(String functionUnitId, String configurationId)
            throws StorageException {
        AsynchronousAbapExport asynchronousAbapExport = new AsynchronousAbapExport(functionUnitId, configurationId);
        String key = asynchronousAbapExport.getKey();
        // Rejects duplicates instead of overwriting them, so the schedule time of an export that
        // is already pending is never reset.
        if (delegate.getValue(key) != null) {
            throw new StorageException("Trying to store scheduled ABAP export, but index contains already an entry with key " + key);
        }
        this.delegate.setValue(key, asynchronousAbapExport);
    }

    /** Removes a scheduled asynchronous ABAP export. */
    public void removeScheduledAbapExport(AsynchronousAbapExport scheduledExport) throws StorageException {
        // Removal goes by key only, so any instance with the same configuration and job unit id
        // removes the entry.
        this.delegate.removeValue(scheduledExport.getKey());
    }
}

package com.melnevo.index.backup;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that tracks the statuses of imported backups.
 */
public interface IBackupStatusIndex<STATUS_CLASS> {

    /**
     * Returns the current status of the backup
     */
    @Nullable
    STATUS_CLASS getStatus(String backupName) throws StorageException;

    /**
     * Sets the status of the given backup
     */
    void setStatus(String backupName, STATUS_CLASS backupStatus) throws StorageException;

    /**
     * Returns all known {@code STATUS_CLASS} instances mapped to the backupName
     */
    PairList<String, STATUS_CLASS> getAllStatuses() throws StorageException;
}

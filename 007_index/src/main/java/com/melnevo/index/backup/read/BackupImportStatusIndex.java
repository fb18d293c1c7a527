/*
 * Stores one BackupImportStatus per backup id in a compressed global index, handing every read and
 * write to a value index that keeps the statuses as serialized objects.
 */
package com.melnevo.index.backup.read;

import com.melnevo.index.backup.IBackupStatusIndex;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Handles transactions on the backup import status, see {@link BackupImportStatus}.
 */
@Index(name = "backup-import-status", options = EStorageOption.COMPRESSED)
public class BackupImportStatusIndex implements IBackupStatusIndex<BackupImportStatus>, IGlobalIndex {

	private final ValueIndex<BackupImportStatus> delegate;

	public BackupImportStatusIndex(IStore store) {
		// The delegate serializes each status through Java serialization, which is why
		// BackupImportStatus and its parts are Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	@Override
	public @Nullable BackupImportStatus getStatus(String backupId) throws StorageException {
		return delegate.getValue(backupId);
	}

	@Override
	public void setStatus(String backupId, BackupImportStatus status) throws StorageException {
		// Replaces the whole stored status; nothing is merged with an earlier value.
		delegate.setValue(backupId, status);
	}

	@Override
	public PairList<String, BackupImportStatus> getAllStatuses() throws StorageException {
		return delegate.getAllEntries();
	}

}

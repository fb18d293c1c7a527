package com.melnevo.index.backup.write;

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
 * Global index containing the status of all backup exports.
 */
@Index(name = BackupExportStatusIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class BackupExportStatusIndex implements IGlobalIndex, IBackupStatusIndex<BackupExportStatus> {

	/** Name of this index. */
	public static final String INDEX_NAME = "backup-export-status";

	/** The mapping data persisted in this index. */
	private final ValueIndex<BackupExportStatus> delegate;

	/**
	 * Constructor.
	 */
	public BackupExportStatusIndex(IStore store) {
		// Statuses are stored via Java serialization, so the status and options classes must stay
		// Serializable.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the statuses for all known backup exports.
	 */
	@Override
	public PairList<String, BackupExportStatus> getAllStatuses() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Returns the status for the given backup export.
	 */
	@Override
	public @Nullable BackupExportStatus getStatus(String exportId) throws StorageException {
		// Returns null when no status exists for the ID.
		return delegate.getValue(exportId);
	}

	/**
	 * Updates the status for the given backup export.
	 */
	@Override
	public void setStatus(String exportId, BackupExportStatus status) throws StorageException {
		// Overwrites any status already stored under this ID.
		delegate.setValue(exportId, status);
	}
}

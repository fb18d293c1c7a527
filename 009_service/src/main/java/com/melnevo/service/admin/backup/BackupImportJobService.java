package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Returns the status summary of a backup import job. Accessible via
 * <pre>GET /api/backups/import/[ID]/status</pre>
 */
public class BackupImportJobService extends BackupStatusServiceBase<BackupImportStatus> {

	/**
	 * Constructor.
	 */
	public BackupImportJobService(String backupId) {
		super(backupId);
	}

	/**
	 * Returns the backup summary for the backup with the given id.
	 *
	 * @return 404 if no summary for the given backup was found.
	 */
	@Override
	@Operation(summary = "Get the backup import status", description = "Get the current backup import status", tags = "Backup", responses = @ApiResponse(responseCode = "404", description = "No backup for the provided ID found."), operationId = "getBackupImportStatus")
	public BackupImportStatus getBackupStatus() throws StorageException {
		// Overridden only to attach the OpenAPI description; permission checks and the 404 for an
		// unknown id happen in the base class.
		return super.getBackupStatus();
	}

	/**
	 * Returns null when the index has no status for the key, which the base class turns into a
	 * 404.
	 */
	@Override
	protected BackupImportStatus getStatusSummary(String key) throws StorageException {
		return openGlobalIndex(BackupImportStatusIndex.class).getStatus(key);
	}

}

/*
 * Serves the list of recent backup imports. It reads every import status from the global import
 * status index as key and status pairs. The shared base maps them to job summaries, sorts them by
 * start time newest first and keeps at most ten.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns summaries of recent backup imports. Accessible via
 * <pre>GET /api/backups/import/summary</pre>
 */
public class BackupImportSummaryService extends BackupSummaryServiceBase<BackupImportStatus> {

	/**
	 * The body only calls the base. The override exists to attach the GET mapping, the global
	 * backup permission check and the API description.
	 */
	@Override
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Get the complete backup import summary", description = "Get the summary of the 10 most recent backups.", tags = "Backup", operationId = "getBackupImportSummary")
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	public List<BackupJobSummary> getSummary() throws StorageException {
		return super.getSummary();
	}

	@Override
	protected PairList<String, BackupImportStatus> getAllEntries() throws StorageException {
		return openGlobalIndex(BackupImportStatusIndex.class).getAllStatuses();
	}

}

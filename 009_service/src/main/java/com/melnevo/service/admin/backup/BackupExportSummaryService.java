/*
 * Serves the list of recent backup exports. It reads every export status from the global export
 * status index as key and status pairs. The shared base turns each pair into a job summary, sorts
 * them newest start first and keeps at most ten.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns summaries of recent backup exports.
 */
public class BackupExportSummaryService extends BackupSummaryServiceBase<BackupExportStatus> {

	/**
	 * The body only delegates to the base. The override exists to attach the GET mapping, the
	 * global backup permission check and the API description.
	 */
	@Override
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Get the complete backup export summary", description = "Get the summary of the 10 most recent backups.", tags = "Backup", operationId = "getBackupExportSummary")
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	public List<BackupJobSummary> getSummary() throws StorageException {
		return super.getSummary();
	}

	@Override
	protected PairList<String, BackupExportStatus> getAllEntries() throws StorageException {
		return openGlobalIndex(BackupExportStatusIndex.class).getAllStatuses();
	}

}

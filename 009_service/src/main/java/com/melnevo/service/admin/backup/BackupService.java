/*
 * Root of the backup API under api/backups. It hands the export and import paths to resource
 * classes, which JAX-RS creates and injects.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

/**
 * Locationpoint for creating and importing backups.
 */
@Path("api/backups")
public class BackupService extends ApiBase {

	@Path("export")
	public Class<BackupExportService> getExportService() {
		return BackupExportService.class;
	}

	@Path("import")
	public Class<BackupImportService> getImportService() {
		return BackupImportService.class;
	}

}

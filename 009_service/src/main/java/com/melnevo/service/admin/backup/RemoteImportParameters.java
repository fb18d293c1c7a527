package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.write.EBackupExportExcludeOptions;

import java.util.List;
import java.util.Set;

/**
 * Parameters for the {@link BackupImportService#importBackupFromRemote} endpoint.
 */
public record RemoteImportParameters(
		boolean enableShadowMode,
		boolean skipNewProjects,
		boolean skipProjectValidation,
		boolean skipGlobalDataImport,
		String remoteUrl,
		String remoteUser,
		String accessToken,
		Set<EBackupExportExcludeOptions> exportExcludeOptions,
		List<ExternalDataExportOption> externalDataExportOptions
) {
}

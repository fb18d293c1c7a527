package com.melnevo.service.admin.backup;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;
import com.melnevo.index.backup.write.EBackupExportExcludeOptions;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides the method to start a backup export and delegates to other resources
 * {@link BackupExportJobService} e.g. retrieve the zipped backup.
 */
public class BackupExportService extends ApiBase {

	/** Resource context to retrieve sub resources. */
	@Context
	ResourceContext context;

	/** Deprecated overload. See its doc */
	@POST
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@RequiresNoPermission(description =
			"The user needs to have the permission to export global data provided the backup contains any and the " +
					"permission to backup project data for all projects contained in the backup.")
	@Operation(
			summary = "Export backup.",
			description = "Triggers the creation of a backup and returns its ID.",
			tags = { "Backup" },
			responses = {
					@ApiResponse(
							responseCode = "403",
							description = "The user is authenticated, but does not have the necessary permissions to " +
									"access the endpoint."
					),
					@ApiResponse(
							responseCode = "400",
							description = "include-projects param has to be empty if include-all-visible-projects is set" +
									" to true"
					)
			}
	)
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0, deprecatedSince = EMelnevoVersion.VERSION_2024_8_0)
	public String createBackupWithIncludeParameters(@BeanParam BackupExportParameters exportParameters,
													@FormParam("include-pending-external-upload-sessions")
													@DefaultValue("true")
													boolean includePendingExternalUploadSessions,
													@FormParam("include-git-labeling-info")
													@DefaultValue("true")
													boolean includeGitLabelingInfo)
			throws StorageException {

		Set<EBackupExportExcludeOptions> exportExcludeOptions =
				new HashSet<>();

		if (!includePendingExternalUploadSessions) {
			exportExcludeOptions.add(EBackupExportExcludeOptions.EXTERNAL_ANALYSIS_SESSIONS);
		}

		if (!includeGitLabelingInfo) {
			exportExcludeOptions.add(EBackupExportExcludeOptions.GIT_LABELING);
		}

		exportParameters.setExportExcludeOptions(exportExcludeOptions);

		return createBackup(exportParameters);
	}


	/** This Endpoint should be used to trigger the backup as it is more flexible than the method above */
	@POST
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@RequiresNoPermission(description =
			"The user needs to have the permission to export global data provided the backup contains any and the " +
					"permission to backup project data for all projects contained in the backup.")
	@Operation(
			summary = "Export backup.",
			description = "Triggers the creation of a backup and returns its ID.",
			tags = { "Backup" },
			responses = {
					@ApiResponse(
							responseCode = "403",
							description = "The user is authenticated, but does not have the necessary permissions to " +
									"access the endpoint."
					),
					@ApiResponse(
							responseCode = "400",
							description = "include-projects param has to be empty if include-all-visible-projects is set" +
									" to true"
					)
			}
	)
	@PublicApi(since = EMelnevoVersion.VERSION_2024_8_0)
	public String createBackup(@BeanParam BackupExportParameters exportParameters) throws StorageException {

		Set<PublicProjectId> includedProjects = getIncludedProjects(exportParameters);
		boolean includeGlobalData = exportParameters.isIncludeGlobalData();
		getPermissions().checkBackupPermissions(includeGlobalData, includedProjects);

		String backupPath = exportParameters.getBackupPath();

		String id = determineId(includeGlobalData, includedProjects);
		backupPath = buildBackupPath(backupPath, id);

		BackupExportOptions exportOptions =
				new BackupExportOptions().setExportGlobalData(includeGlobalData).setBackupTarget(backupPath);
		includedProjects.forEach(exportOptions::addIncludedProject);

		exportOptions.setExportExcludeOptions(exportParameters.getExportExcludeOptions());
		exportParameters.getExternalUploadExportOption().forEach(exportOptions::addExternalUploadExportOption);

		openGlobalIndex(BackupExportStatusIndex.class).setStatus(id, new BackupExportStatus(exportOptions));
		ISchedulerCommunicator.getInstance().scheduleExternalJob(
				getIndexLayer(),
				new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, BackupExportTrigger.class, null, id,
						"Scheduled due to backup export '" + id + "'."));
		return id;
	}

	/**
	 * Evaluates the set of included projects. If the request specified
	 * {@link BackupExportParameters#isIncludeAllVisibleProjects()}, this will be all primary project IDs that the
	 * active user has the backup permission for. Otherwise, we fall back to the properly set {@link PublicProjectId
	 * PublicProjectIds} that were given in the request.
	 */
	private Set<PublicProjectId> getIncludedProjects(BackupExportParameters exportParameters) throws StorageException {
		Set<PublicProjectId> includedProjects = new HashSet<>();
		if (exportParameters.isIncludeAllVisibleProjects()) {
			if (!exportParameters.getIncludedProjects().isEmpty()) {
				throw new BadRequestException("include-projects param has to be empty if include-all-visible-projects is set to true");
			}
			ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
			for (PublicProjectId projectId : projectIndex.getAllPrimaryPublicProjectIds()) {
				if (getPermissions().userHasProjectPermission(projectId, EProjectPermission.BACKUP_DATA)) {
					includedProjects.add(projectId);
				}
			}
		} else {
			includedProjects = exportParameters.getIncludedProjects();
		}
		return includedProjects;
	}

	/**
	 * Builds the temporary file path where the backup is stored. See
	 * {@link TemporaryFileIndexBackupTarget#buildURI(String)}.
	 */
	private static String buildBackupPath(String backupPath, String id) {
		if (StringUtils.isEmpty(backupPath)) {
			backupPath = TemporaryFileIndexBackupTarget.buildURI(id).toString();
		} else {
			// if the backup path is a directory, we assume we just want to write the backup zip to the specified directory
			backupPath = backupPath.trim();
			try {
				Path path = Paths.get(backupPath);
				if (Files.isDirectory(path)) {
					backupPath = FileSystemUtils.concatenatePaths(backupPath, id);
				}
			} catch (InvalidPathException ignore) {
				// If the path is no valid path, we don't need to do any extra guessing here.
			}
		}
		return backupPath;
	}

	/**
	 * Builds the backup ID from the single included project (if no global data is exported) or "melnevo", followed
	 * by the current date.
	 */
	private static String determineId(boolean includeGlobalData, Set<PublicProjectId> includedProjects) {
		String date = LocalDateTime.now().format(BackupLocationInfo.BACKUP_DATE_TIME_FORMATTER);
		String prefix = "melnevo";

		if (includedProjects.size() == 1 && !includeGlobalData) {
			prefix =
					Objects.requireNonNull(CollectionUtils.getAny(includedProjects)).toString();
		}

		return prefix + "-backup_" + date;
	}

	/** Returns the sub resource of this class to check status & retrieve backups for the provided backup ID. */
	@jakarta.ws.rs.Path("{backupId}")
	public BackupExportJobService getJobService(
			@Parameter(
					description = "The backup ID.",
					required = true
			) @PathParam("backupId") String backupId
	) {
		return context.initResource(new BackupExportJobService(backupId));
	}

	/** Returns the sub resource of this class to retrieve a list of all backup jobs that are managed. */
	@jakarta.ws.rs.Path("summary")
	public Class<BackupExportSummaryService> getSummariesService() {
		return BackupExportSummaryService.class;
	}

}

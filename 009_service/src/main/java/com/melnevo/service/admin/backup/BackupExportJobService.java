/*
 * Acts as the sub-resource for one backup ID: it reports the export status and streams the
 * finished zip. Status reads go through the inherited getBackupStatus, and getStatusSummary
 * supplies the lookup against BackupExportStatusIndex. A download runs four checks in order: the
 * temporary file exists, a status record exists, the caller holds backup permissions for the
 * contents recorded in the export options, and the status is SUCCESS. Only after all four pass is
 * the file streamed with its exact size as content length.
 */
package com.melnevo.service.admin.backup;

import com.google.common.base.Preconditions;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Resource for checking status of and retrieving zipped backups. Provides information using the
 * {@link BackupExportStatus} model to the UI to get the exportOptions and status.
 */
public class BackupExportJobService extends BackupStatusServiceBase<BackupExportStatus> {

	/**
	 * Hands the ID to the base class, which exposes it as backupId for every lookup below.
	 */
	public BackupExportJobService(String backupId) {
		super(backupId);
	}

	/**
	 * Overridden only to attach this operation's OpenAPI metadata; the lookup itself stays in the
	 * base class.
	 */
	@Override
	@Operation(
			summary = "Get the backup export status",
			description = "Get the current backup export status",
			responses = @ApiResponse(
					responseCode = "404",
					description = "No backup for the provided ID found."
			),
			tags = { "Backup" },
			operationId = "getBackupExportStatus"
	)
	public BackupExportStatus getBackupStatus() throws StorageException {
		return super.getBackupStatus();
	}

	@Override
	protected BackupExportStatus getStatusSummary(String key) throws StorageException {
		// Reads the stored export status for the key from the global index. The explicit type
		// argument fixes the generic return type of openGlobalIndex.
		return this.<BackupExportStatusIndex> openGlobalIndex(BackupExportStatusIndex.class).getStatus(key);
	}

	/**
	 * The annotation's description states the rule. The check is made inside the method, against
	 * the global data and projects recorded for this backup.
	 */
	@GET
	@Path("download")
	@Operation(
			summary = "Download backup",
			description = "Allows downloading a Melnevo backup from the temporary file store.",
			tags = { "Backup" },
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "The backup is not ready for download as it is still running or failed."
					),
					@ApiResponse(
							responseCode = "403",
							description = "The user is authenticated, but does not have the necessary permissions to " +
									"access the endpoint."
					),
					@ApiResponse(
							responseCode = "404",
							description = "The backup was not found."
					)
			}
	)
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	@RequiresNoPermission(description =
			"The user needs to have the permission to backup global data provided it is contained in the backup " +
					"and the permission to backup project data for all projects contained in the backup.")
	@Produces("application/zip")
	public Response downloadBackup() throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class);
		// Checks that the file exists first, so a missing file gives 404 before any status lookup.
		if (!fileIndex.fileExists(backupId)) {
			throw new NotFoundException("Unknown backup ID: " + backupId);
		}
		BackupExportStatusIndex exportStatusIndex = openGlobalIndex(BackupExportStatusIndex.class);
		BackupExportStatus exportStatus = exportStatusIndex.getStatus(backupId);

		// A file without a status record is also reported as not found.
		if (exportStatus == null) {
			throw new NotFoundException(String.format("Backup \"%s\" does not exist", backupId));
		}

		BackupExportOptions exportOptions = exportStatus.getBackupExportOptions();
		// Checks against what the stored backup contains, not anything in the request, so a user
		// may download only backups whose global data and projects they may back up.
		getPermissions().checkBackupPermissions(exportOptions.isExportGlobalData(),
				exportOptions.getAllIncludedProjects());

		// Runs after the permission check, so a caller without permission is stopped before
		// learning whether the backup is finished or failed.
		checkBackupStatus(exportStatus);

		// The lambda runs only when JAX-RS writes the response body. The file is opened then and
		// closed by try-with-resources. StorageException is wrapped because StreamingOutput.write
		// may throw only IOException or WebApplicationException.
		StreamingOutput streamingOutput = output -> {
			try (InputStream in = fileIndex.readFile(backupId)) {
				FileSystemUtils.copy(in, output);
			} catch (StorageException e) {
				throw new IOException(e);
			}
		};

		// The descriptor supplies the content length. If the file vanished after the existence
		// check, this gives 404 too.
		long fileSize = fileIndex.getFileDescriptor(backupId).orElseThrow(
						() -> new NotFoundException("Backup \"%s\" file does not exist".formatted(backupId)))
				.exactSizeInBytes();
		// The client receives the file under the backup ID plus ".zip".
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.ZIP_TYPE, backupId + ".zip",
				fileSize);
	}

	/**
	 * Ensures that the backup is in a state where it can be downloaded.
	 */
	private static void checkBackupStatus(BackupExportStatus exportStatus) {
		// IN_PROGRESS and FAILURE both become 400 responses with distinct messages.
		if (exportStatus.getStatus() == EBackupStatus.IN_PROGRESS) {
			throw new BadRequestException("The backup is still in progress!");
		}

		if (exportStatus.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException("Backup creation failed!");
		}

		// Any other status that is not SUCCESS fails here with Guava's IllegalStateException.
		Preconditions.checkState(exportStatus.getStatus() == EBackupStatus.SUCCESS);
	}
}

/*
 * Imports projects from uploaded files and exports a project's configuration as a downloadable
 * file. An upload is sorted by its first bytes. Zip data is copied into the temporary file index
 * and read by BackupReader. Anything else is parsed as a versioned configuration JSON and created
 * through ProjectCreator. After either import path succeeds, the current user is made project
 * admin and a critical event is logged. Import failures from a backup are reported afterwards as a
 * 400 with collected log lines.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service that exposes the Java backup functionality over a REST interface.
 */
@SuppressWarnings("CdiInjectionPointsInspection")
@Path("api/projects")
public class ProjectConfigurationImportExportService extends ApiBase {

	/**
	 * Injected by the JAX-RS container; used to record each imported project.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Imports a project from a serialized file or from a configuration JSON file.
	 */
	@Operation(
			summary = "Import project(s)",
			description = "Imports a project(s) into the instance. The given file can either be a project configuration (.tsproject) or a project backup (.zip).",
			tags = "Project"
	)
	@POST
	@Path("import")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void importProjectConfiguration(
			@FormDataParam("project-configuration")
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary")))
			List<FormDataBodyPart> configurations) throws IOException, StorageException {
		// Parts are imported one after another. An exception on one part skips the remaining
		// parts, but projects imported from earlier parts stay in place.
		for (FormDataBodyPart configuration : configurations) {
			// The buffered wrapper adds the mark/reset support that the header peek below relies
			// on.
			try (InputStream stream = new BufferedInputStream(configuration.getEntityAs(InputStream.class))) {
				// The read limit of 10 is larger than the 4 header bytes read next, so reset() can
				// still return to the start.
				stream.mark(10);
				byte[] header = new byte[4];
				FileSystemUtils.safeRead(stream, header);
				// Rewinds so both import paths receive the complete stream, header included.
				stream.reset();

				// Only the leading zip signature decides the format. Any other content, including
				// a short or empty part, goes to the JSON parser.
				if (ByteArrayUtils.startsWithZipMagicBytes(header)) {
					importFromBackupFile(stream);
				} else {
					importFromConfigJson(FileSystemUtils.readStreamBinary(stream));
				}
			} catch (IOException e) {
				// Only IOException becomes a 500 here. StorageException and the JAX-RS exceptions
				// from the helpers pass through unchanged.
				throw new InternalServerErrorException("Failed to process multipart data!", e);
			}
		}
	}

	/**
	 * Exports a project to a file that can be imported into a Melnevo instance.
	 */
	@Operation(
			summary = "Export project configuration",
			description = "Downloads the project configuration which is only the configuration and does not include the project data, analysis profiles or external accounts.",
			tags = "Project"
	)
	@GET
	@Path("{project}/configuration/export")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response exportProjectConfiguration() throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(getProjectStorageSystem(), true);

		// The download is named after the project's primary public id, so project "alpha" yields
		// "alpha.tsproject".
		return ResponseUtils.toFileDownload(
				projectConfiguration,
				EProjectConfigurationVersion.CURRENT_VERSION,
				serviceInfo.getPrimaryPublicId() + ".tsproject"
		);
	}

	private void importFromBackupFile(InputStream inputStream) throws StorageException {
		// Uses default import options together with this server's index layer, temp directory,
		// lock provider and instance configuration.
		BackupReadingParameters parameters = new BackupReadingParameters(
				new BackupImportOptions(),
				getIndexLayer(),
				FileSystemUtils.getTmpDir(),
				serviceInfo.getLockProvider(),
				serviceInfo.getServerConfiguration().toInstanceConfiguration());

		BackupImportStatus backupResult;
		// Try-with-resources closes the zip once the import returns or throws.
		try (ZipFile backupFile = getBackupFile(inputStream)) {
			backupResult = BackupReader.importBackupData(
					backupFile,
					parameters,
					ICancelable.neverCanceled(),
					getParallelTaskExecutor());
		} catch (IOException e) {
			throw new StorageException("Unable to load backup file", e);
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// Runs before any failure is checked, so projects that did import from a partly failed
		// backup still get an admin and an event.
		for (PublicProjectId project : backupResult.getImportedProjects()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(project);
			getPermissions().createPermissionModifier()
					.makeCurrentUserProjectAdmin(projectInfo);
			criticalEventLogger.logCriticalEventMessage(project, "Project import event");
		}

		// Called last, so a failure response is sent only after the successful projects are set
		// up.
		handleImportFailure(backupResult);
	}

	/**
	 * The upload is first written in full to the temporary file index. The ZipFile is then built
	 * on a read channel of that stored file rather than on the stream.
	 */
	private @NonNull ZipFile getBackupFile(InputStream inputStream) throws StorageException {
		TemporaryFileIndex temporaryFileIndex = openGlobalIndex(TemporaryFileIndex.class);

		String temporaryFileName = temporaryFileIndex.getTemporaryFileName();
		// Also closes the incoming stream, so the caller's stream is fully consumed and closed
		// once this returns.
		try (InputStream stream = inputStream;
			 OutputStream outputStream = temporaryFileIndex.writeFile(temporaryFileName)) {
			FileSystemUtils.copy(inputStream, outputStream);
		} catch (IOException e) {
			throw new StorageException("Unable to write backup to temporary file index", e);
		}

		try {
			return new ZipFile(temporaryFileIndex.openReadChannel(temporaryFileName), temporaryFileName);
		} catch (IOException e) {
			throw new StorageException("Unable to read backup from temporary file index", e);
		}
	}

	/**
	 * Project failures are checked before the overall status, and only the first failed project is
	 * reported. A FAILURE status yields a 400.
	 */
	private static void handleImportFailure(BackupImportStatus status) {
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				throw new BadRequestException(buildStatusMessage("Project " + progress.getProject() + ": " + progress.getStatusMessage(), progress.getLogs()));
			}
		}

		if (status.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException(buildStatusMessage(status.getStatusMessage(), status.getLogs()));
		}
	}

	/**
	 * For message "Project p: broken" and one WARN log "x", the result is "Project p:
	 * broken\nWARN: x".
	 */
	private static String buildStatusMessage(String message, List<LoggingEventTransport> logs) {
		StringBuilder messageBuilder = new StringBuilder(message);
		for (LoggingEventTransport log : logs) {
			messageBuilder.append("\n").append(log.getLevel()).append(": ").append(log.getMessage());
		}
		return messageBuilder.toString();
	}

	private void importFromConfigJson(byte[] data) throws StorageException {
		try {
			// Parses the bytes as a versioned container at the current configuration version and
			// names it for error messages. Migration problems surface as MigrationException.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromJson(data,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
					"project configuration");
			new ProjectCreator(getIndexLayer(), getUser().getUsername(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION)
					.createProject(projectConfiguration);

			ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class)
					.getProjectWithoutPublicIdResolution(projectConfiguration.getInternalId()).orElseThrow();
			getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
			criticalEventLogger.logCriticalEventMessage(projectInfo.getInternalId(), "Project import event");
		} catch (TriggerCompilationException | ProjectConfigurationException | MigrationException e) {
			// Configuration, trigger-compilation and migration errors all become a 500 that
			// carries the original message.
			throw new InternalServerErrorException("Error creating project: " + e.getMessage(), e);
		}
	}
}

/*
 * Accepts backup import requests and turns each one into a scheduled background job. The POST
 * handler builds import options from the form switches, then adds one import URI per source. A
 * source is a local path or URI, an uploaded file copied to temporary storage, or a fresh export
 * pulled from a remote instance. It then stores an initial status under a new random id and
 * schedules the import trigger with that id. The returned id is the key for the per-job status
 * sub-resource, and the summary sub-resource lists recent imports.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.VisibleForTesting;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;

/**
 * @see BackupService
 */
public class BackupImportService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Injected by JAX-RS and used to set up the per-job sub-resource, so that its own injected
	 * fields are filled in.
	 */
	@Context
	ResourceContext context;

	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Imports one or more backups.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Import backup.", description = "Triggers the import of a backup and returns the job ID.", tags = "Backup")
	@Consumes("multipart/form-data")
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	public String importBackup(@BeanParam BackupImportParameters backupImportParameters)
			throws StorageException, ServiceCallException {
		// The skip-global-data switch is inverted in the options, which store whether global data
		// is imported.
		BackupImportOptions backupImportOptions = createBackupImportOptions(
				backupImportParameters.isEnableShadowMode(), backupImportParameters.isSkipNewProjects(),
				backupImportParameters.isSkipProjectValidation(), backupImportParameters.isSkipGlobalDataImport());

		// The form parts are opened as input streams here. The static overload takes any element
		// type together with a function that opens its stream.
		String backupId = importBackup(getIndexLayer(), backupImportOptions, backupImportParameters.getBackupPath(),
				getRemoteInstanceCredentials(backupImportParameters.getRemoteUrl(),
						backupImportParameters.getRemoteUser(), backupImportParameters.getAccessToken()),
				backupImportParameters.getBackup(), formDataBodyPart -> formDataBodyPart.getValueAs(InputStream.class));
		// This is logged only after the job is scheduled. Any exception earlier in the import
		// leaves no event entry.
		criticalEventLogger.logCriticalEventMessage(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				"Backup import event");
		return backupId;
	}

	/**
	 * Main method for importing a backup.
	 *
	 * @return the backup id
	 */
	@VisibleForTesting
	public static <T> String importBackup(IndexLayer indexLayer, BackupImportOptions backupImportOptions,
			String backupPath, InstanceCredentials remoteCredentials, List<T> backups,
			Function<T, InputStream> streamProvider) throws StorageException, ServiceCallException {
		appendImportUrls(backupPath, backups, streamProvider, backupImportOptions, indexLayer);
		appendRemoteInstance(remoteCredentials, backupImportOptions);

		// One random UUID string keys both the stored status and the scheduled job.
		String backupId = UUID.randomUUID().toString();

		BackupImportStatus backupSummary = new BackupImportStatus(backupImportOptions);
		// The status is written before the trigger is scheduled. The status endpoint answers 404
		// for an unknown id, so writing first means a status exists as soon as the job does.
		writeBackupSummary(backupId, backupSummary, indexLayer);
		scheduleBackupImportTrigger(backupId, indexLayer);
		return backupId;
	}

	private static void scheduleBackupImportTrigger(String backupId, IndexLayer indexLayer) throws StorageException {
		// The job runs in the maintenance project and carries the backup id, the same key the
		// status was written under.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
						BackupImportTrigger.class, null, backupId,
						"Scheduled due to backup import '" + backupId + "'."));
	}

	private static <T> void appendImportUrls(String backupPath, List<T> backups,
			Function<T, InputStream> streamProvider, BackupImportOptions backupImportOptions, IndexLayer indexLayer)
			throws StorageException {
		// A non-empty path takes priority over uploads. The method returns after adding it, so
		// uploaded parts in the same request are never read.
		if (!StringUtils.isEmpty(backupPath)) {
			// An existing local file becomes a file URI. Anything else goes through URI.create,
			// which throws IllegalArgumentException for invalid URI syntax.
			if (new File(backupPath).exists()) {
				backupImportOptions.addImportUri(new File(backupPath).toURI());
			} else {
				backupImportOptions.addImportUri(URI.create(backupPath));
			}
			return;
		}
		if (backups == null) {
			return;
		}

		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		try {
			// Uploads exist here only as temporary copies, so the import is told to delete its
			// inputs afterwards.
			backupImportOptions.setDeleteAfterImport(true);

			for (T backup : backups) {
				String outputFilename = fileIndex.getTemporaryFileName();
				try (InputStream inputStream = streamProvider.apply(backup);
					 OutputStream outputStream = fileIndex.writeFile(outputFilename)) {
					FileSystemUtils.copy(inputStream, outputStream);
					backupImportOptions.addImportUri(TemporaryFileIndexBackupTarget.buildURI(outputFilename));
				}
			}
		} catch (IOException e) {
			// A read or write failure on any upload aborts the request with HTTP 500. In that case
			// no status is written and no job is scheduled.
			throw new InternalServerErrorException("Fatal error during backup import: " + e.getMessage(), e);
		}
	}

	private static void appendRemoteInstance(@Nullable InstanceCredentials remoteCredentials,
											 BackupImportOptions backupImportOptions) throws ServiceCallException {
		// No credentials, or credentials without a URL, means no remote pull. The credentials
		// override below returns null when the remote URL is empty.
		if (remoteCredentials == null || StringUtils.isEmpty(remoteCredentials.getMelnevoUrl())) {
			return;
		}

		IBackupExportService backupExportService = Retrofit
				.builder(remoteCredentials.getMelnevoUrl())
				.withBasicNTLMAuthentication(remoteCredentials.getUsername(), remoteCredentials.getApiToken())
				.withInteractionLogger(LOGGER)
				.create(IBackupExportService.class);

		// The version is checked before any export is requested, so a too-old remote instance
		// fails with HTTP 400 without starting an export there.
		verifyRemoteMelnevoVersion(backupExportService);

		// Asks the remote instance for an export with all four include flags set, and gets back
		// the new backup id.
		String backupId = executeServiceCall(backupExportService.export(true, true, true, true));
		// The remote base URL gets the fixed prefix and a trailing slash, then the export path and
		// the id are resolved against it. Both trailing slashes matter, because URI resolution
		// otherwise replaces the last path segment. For a base ending in /app, dropping the first
		// slash would lose app.
		URI importUri = URI
				.create(StringUtils.ensureEndsWith("ts+" + remoteCredentials.getMelnevoUrl(), "/"))
				.resolve("api/v6.1/backups/export/")
				.resolve(backupId);

		backupImportOptions.addImportUri(importUri);
		backupImportOptions.setInstanceCredentials(remoteCredentials);
	}

	private static void verifyRemoteMelnevoVersion(IBackupExportService backupExportService)
			throws ServiceCallException {
		// Compares the remote maximum API version with 8.5.0. For example, a remote reporting 8.4
		// fails and the request ends with HTTP 400.
		Version remoteServerVersion = executeServiceCall(backupExportService.getMelnevoVersion()).getMaxApiVersion();
		Version minimumRequiredVersion = EMelnevoVersion.VERSION_8_5_0.toVersionObject();
		if (!remoteServerVersion.isGreaterOrEqual(minimumRequiredVersion)) {
			throw new BadRequestException("Remote Melnevo instance must be at least version %s but was %s"
					.formatted(minimumRequiredVersion, remoteServerVersion));
		}
	}

	private static void writeBackupSummary(String id, BackupImportStatus backupSummary,
										   IndexLayer indexLayer) throws StorageException {
		indexLayer.openGlobalIndex(BackupImportStatusIndex.class).setStatus(id, backupSummary);
	}

	private static BackupImportOptions createBackupImportOptions(boolean enableShadowMode, boolean skipNewProjects,
																 boolean skipProjectValidation,
																 boolean skipGlobalDataImport) {
		return new BackupImportOptions().setSkipNewProjects(skipNewProjects).setSkipValidation(skipProjectValidation)
				.setImportGlobalData(!skipGlobalDataImport).setEnableShadowMode(enableShadowMode);
	}

	/**
	 * Returns the resource for the import job.
	 */
	@Path("{backupId}")
	public BackupImportJobService getJobService(
			@Parameter(description = "The backup ID.", required = true) @PathParam("backupId") String backupId) {
		// initResource injects the context fields into the new instance, which JAX-RS does not do
		// for an object created with new.
		return context.initResource(new BackupImportJobService(backupId));
	}

	/**
	 * Returns the resource for the completed import summaries.
	 */
	@Path("summary")
	public Class<BackupImportSummaryService> getSummariesService() {
		return BackupImportSummaryService.class;
	}

	@Override
	protected InstanceCredentials getRemoteInstanceCredentials(String remoteUrl, String remoteUserName,
															   String remoteAccessToken) throws StorageException {
		// An empty remote URL yields null, which the import treats as no remote source. No
		// credentials are built from empty fields.
		if (StringUtils.isEmpty(remoteUrl)) {
			return null;
		}
		return super.getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}

	/**
	 * An empty result from the remote call becomes HTTP 502, so callers get a non-null body or an
	 * exception.
	 */
	private static <T> @NonNull T executeServiceCall(Call<T> call) throws ServiceCallException {
		return Retrofit.executeServiceCall(call)
				.orElseThrow(() -> new WebApplicationException("Invalid response from the remote Melnevo instance.",
						Response.Status.BAD_GATEWAY));
	}

	private interface IBackupExportService extends IRetrofitApi {
		@retrofit2.http.POST("api/v6.1/backups/export")
		@FormUrlEncoded
		Call<String> export(@Field("backup-global") boolean backupGlobal,
							@Field("include-all-visible-projects") boolean includeAllVisibleProjects,
							@Field("include-pending-external-upload-sessions") boolean includePendingExternalUploadSessions,
							@Field("include-git-labeling-info") boolean includeGitLabelingInfo);

		@GET("api/v5.8/version")
		Call<ServiceApiInfo> getMelnevoVersion();
	}
}

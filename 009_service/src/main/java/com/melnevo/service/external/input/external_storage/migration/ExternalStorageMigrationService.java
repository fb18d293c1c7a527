/*
 * Exposes REST endpoints that put projects into migration mode toward an external storage backend,
 * let callers stop it, and report its progress. The trigger endpoints settle the project list,
 * where an empty or missing list means all primary projects. They check permissions and that each
 * project has known revisions, then resolve the target: by name through ExternalStorageLookup, or
 * as an S3 configuration built from a GCS URI. migrateProject enables migration mode in the global
 * ExternalStorageMigrationsIndex and schedules a StorageBackendMigrationTrigger only when that
 * call returns true. Progress and error endpoints count entries in each project's status and
 * session indexes.
 */
package com.melnevo.service.external.input.external_storage.migration;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsProviderRegistry;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageProvider;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.migration.ExternalStorageMigrationsIndex;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.s3.S3UriParser;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.upload.ExternalStorageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Provides endpoints to trigger migrations of the storage backend for uploads. There are two kinds of migrations that
 * can be triggered:
 * <ul>
 *     <li> Project Migrations: A migration where one already existing project is migrated to a specific different backend</li>
 *     <li> GCS: A bulk migration of all existing project to an external provided google storage bucket</li>
 * </ul>
 * A project migration is captured first by the {@link ExternalStorageMigrationsIndex} and then started as a task by a
 * {@link StorageBackendMigrationTrigger}. A GCS migration first creates a special migration storage backend.
 * Then it adds all existing projects to the {@link ExternalStorageMigrationsIndex}.
 * Errors during migration are read from the failed migration steps in the {@link ExternalAnalysisStatusIndex}.
 */
@Path("api/external-storage/migrate-uploads/")
public class ExternalStorageMigrationService extends ApiBase {

	/** Name of the storage backend used for a google storage migration. */
	@VisibleForTesting
	static final String GCS_MIGRATION_EXTERNAL_STORAGE_NAME = "##gcs-external-storage-migration##";

	/** Name of the external account holding the credentials for a google storage migration. */
	@VisibleForTesting
	static final String GCS_MIGRATION_CREDENTIALS_NAME = "##gcs-external-storage-migration-credentials##";

	private static final EnumSet<EProjectPermission> REQUIRED_PERMISSIONS = EnumSet.of(EProjectPermission.EDIT,
			EProjectPermission.EXTERNAL_UPLOADS);

	/**
	 * Opened on the first get() and then reused for the lifetime of this service instance by
	 * stopMigration and isMigrating; migrateProject opens the same index class separately through
	 * openGlobalIndex.
	 */
	private final SupplierWithException<ExternalStorageMigrationsIndex, StorageException> migrationsIndex = SupplierWithException
			.memoize(() -> getIndexLayer().openGlobalIndex(ExternalStorageMigrationsIndex.class));

	/**
	 * Because the annotation requires no permission, the per-project checks happen inside the
	 * method; the path segment is the storage backend name looked up per project in
	 * migrateProject.
	 */
	@POST
	@Path("{target}")
	@RequiresNoPermission(description = "The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(summary = "Migrate internally stored uploads to the external storage backend", description = "Triggers a migration of all uploads in the given projects that "
			+ "were stored internally in Melnevo to the respective external storage backend for the project. If no project IDs are provided, all projects are migrated.", tags = {
					"External Storage Backends" })
	public void triggerMigrations(@PathParam("target") String targetStorageName,
			@RequestBody List<PublicProjectId> projectIds) throws StorageException {
		// The reassigned list goes through the same checks below, so a caller must hold both
		// permissions on every primary project for an empty body to succeed.
		if (CollectionUtils.isNullOrEmpty(projectIds)) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}
		validatePermissions(projectIds);
		// Both validations cover the whole list before the loop starts, so a rejected request
		// enables nothing; a failed backend lookup inside the loop stops the remaining projects
		// while earlier ones stay in migration mode.
		validateChangeRetrieversRan(projectIds);
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorageName);
		}
	}

	/**
	 * Guarded only by the global administrative permission, so unlike triggerMigrations no
	 * per-project permission check runs; all projects share one target configuration.
	 */
	@POST
	@Path("gcs")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Migrate internally stored uploads to Google cloud storage", description = "Triggers a migration of all Melnevo projects to the given "
			+ "Google cloud storage URI (S3). Only call this endpoint once.", tags = { "External Storage Backends" })
	public void triggerMigrationsToGcs(@RequestBody String gcsUri) throws StorageException {
		List<PublicProjectId> projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		validateChangeRetrieversRan(projectIds);

		// Built only after the revision check passes, so a rejected request registers no
		// credentials provider.
		S3ExternalStorageConfiguration targetStorage = createTargetStorageForGcsMigration(gcsUri);
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId, targetStorage);
		}
	}

	/**
	 * The annotation already enforces the permissions on this one project, so only the revision
	 * check runs here.
	 */
	@POST
	@Path("{target}/{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(summary = "Migrate internally stored uploads to the external storage backend", description = """
			Triggers a migration of all uploads in the given project that were stored internally in Melnevo to the \
			respective external storage backend for the project.""", responses = {
					@ApiResponse(responseCode = "403", description = "If the user does not have the required permissions."),
					@ApiResponse(responseCode = "404", description = "If external storage or projects is not found.") }, tags = {
							"External Storage Backends" })
	public void triggerMigration(@PathParam("project") PublicProjectId projectId,
			@PathParam("target") String targetStorageName) throws StorageException {
		validateChangeRetrieversRan(Collections.singletonList(projectId));
		migrateProject(projectId, targetStorageName);
	}

	/**
	 * Removal goes through the memoized migration index, and unknown or already stopped projects
	 * are answered with 404 rather than silently ignored.
	 */
	@DELETE
	@Path("{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(summary = "Stop continuous migration for a project", description = "Removes the project from the migration index, "
			+ "stopping continuous migration. This does not cancel any migration trigger that is already queued or running "
			+ "— uploads being processed at the time of this call may still complete.", responses = { @ApiResponse(responseCode = "404", description = "If the project is not currently migrating.") }, tags = {
					"External Storage Backends" })
	public void stopMigration(@PathParam("project") PublicProjectId projectId) throws StorageException {
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// Project id resolution comes first; a resolution failure surfaces as StorageException
		// rather than the NotFoundException below.
		if (!migrationsIndex.get().isMigrating(internalProjectId)) {
			throw new NotFoundException("Migration is not running for project '%s'.".formatted(projectId));
		}
		migrationsIndex.get().stopMigration(internalProjectId);
	}

	/**
	 * migrated counts statuses with a migration-done step, pending counts sessions flagged as
	 * migration, and errors counts statuses with a failed migration step; each count opens its
	 * index and reads it separately, so the three numbers do not come from one snapshot.
	 */
	@GET
	@Path("progress/{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(summary = "Get a short progress report of the currently running migration.", responses = {
			@ApiResponse(responseCode = "404", description = "If migration is not running for the given project ID."), }, tags = {
					"External Storage Backends" })
	public ProjectMigrationProgress getProgress(@PathParam("project") PublicProjectId projectId)
			throws NotFoundException, StorageException {
		// Uses the presence of a migration target, the same test that getAllMigrationProgress
		// applies before calling this method.
		if (!isMigrating(projectId)) {
			throw new NotFoundException("Migration is not running for project '%s'.".formatted(projectId));
		}

		return new ProjectMigrationProgress(projectId, streamMigrationDoneStatuses(projectId).count(),
				streamMigrationSessions(projectId).count(), streamMigrationErrors(projectId).count());
	}

	@GET
	@Path("progress")
	@RequiresNoPermission(description = "Only shows projects on which the user has \"Edit Project\" and \"Perform External Uploads\" permissions.")
	@Operation(summary = "Get short progress reports for all projects currently running migrations.", responses = {
			@ApiResponse(responseCode = "404", description = "If no projects with active migrations were found."), }, tags = {
					"External Storage Backends" })
	public InstanceMigrationProgress getAllMigrationProgress() throws StorageException {
		// The wrapper lets the StorageException thrown by the permission filter, isMigrating and
		// getProgress escape the lambdas. Projects the caller cannot fully edit, or that are not
		// migrating, are dropped, so no matching project yields an empty list instead of an error.
		List<@Nullable ProjectMigrationProgress> projectMigrationInfos = IStreamWithException.wrap(
				getPermissions().getVisibleProjects(false, true).stream()).withException(StorageException.class)
				.map(ProjectInfo::getPrimaryPublicId).filter(this::userHasRequiredPermissions)
				.filter(projectId -> isMigrating(projectId)).map(this::getProgress)
				.collect(Collectors.toList());

		// collectingOldUploads is true when any StorageBackendMigrationTrigger is either waiting
		// in the maintenance project's queue or already assigned.
		return new InstanceMigrationProgress(isMigrationTriggerQueuedOrRunning(), projectMigrationInfos);
	}

	@GET
	@Path("pending-sessions/{project}")
	@RequiresProjectPermission({EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS})
	@Operation(summary = "Get all pending sessions on the project.", tags = { "External Storage Backends" })
	public List<ExternalAnalysisSessionInfoDto> getPendingSessions(@PathParam("project") PublicProjectId projectId,
			@QueryParam("limit") @DefaultValue("100000") int limit) throws StorageException {
		// With the default limit at most 100000 sessions are returned; a negative limit makes
		// Stream.limit throw IllegalArgumentException.
		return streamMigrationSessions(projectId).limit(limit).map(ExternalAnalysisSessionInfoDto::fromInternalObject)
				.toList();
	}

	/** Lists statuses of migration sessions with errors. */
	@GET
	@Path("migration-errors/{project}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get errors during migration", description = "Lists statuses of migration sessions with errors.", responses = {
			@ApiResponse(responseCode = "404", description = "If the project is not found."), }, tags = {
					"External Storage Backends", "Debugging" })
	public List<ExternalAnalysisStatusInfo> getMigrationErrors(@PathParam("project") PublicProjectId project,
			@QueryParam("limit") @DefaultValue("100000") int limit) throws NotFoundException, StorageException {
		// Same limit handling as getPendingSessions; a negative value throws
		// IllegalArgumentException.
		return streamMigrationErrors(project).limit(limit).toList();
	}

	private Stream<ExternalAnalysisStatusInfo> streamMigrationErrors(PublicProjectId project)
			throws NotFoundException, StorageException {
		// A status counts as an error when at least one step is a migration step that did not
		// succeed, so a status with both a done step and a failed migration step is counted in
		// both the migrated and the error totals.
		return openNonHistorizedIndex(project, ExternalAnalysisStatusIndex.class)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses).stream()
				.filter(statusInfo -> statusInfo.getProcessingSteps().stream()
						.anyMatch(step -> step.getStatus().isMigrationStep() && !step.isSuccessful()));
	}

	private Stream<ExternalAnalysisStatusInfo> streamMigrationDoneStatuses(PublicProjectId projectId)
			throws StorageException {
		// The whole status list is read under the index lock and then filtered in memory; a status
		// with any migration-done step counts once, however many such steps it has.
		return openNonHistorizedIndex(projectId, ExternalAnalysisStatusIndex.class)
				.computeWithLock(ExternalAnalysisStatusIndex.LockedIndexAccess::getAllDetailedStatuses).stream()
				.filter(status -> status.getProcessingSteps().stream()
						.anyMatch(step -> step.getStatus().isMigrationDone()));
	}

	/**
	 * Resolves the public id first; the project counts as migrating exactly when the migration
	 * index holds a target for it.
	 */
	private boolean isMigrating(PublicProjectId publicProjectId) throws StorageException {
		return migrationsIndex.get().getMigrationTarget(getIndexLayer().resolveToInternalProjectId(publicProjectId))
				.isPresent();
	}

	private Stream<ExternalAnalysisSessionInfo> streamMigrationSessions(PublicProjectId projectId)
			throws StorageException {
		// Only the second list of the returned session infos is streamed, and only the sessions
		// marked as migration are kept.
		return openNonHistorizedIndex(projectId, ExternalAnalysisImportSessionIndex.class).getAllSessionInfos()
				.getSecondList().stream().filter(ExternalAnalysisSessionInfo::isMigration);
	}

	/**
	 * Turns every StorageException raised while opening into a 404, so any storage failure at this
	 * point, not only an unknown project, reaches the client as NotFound.
	 */
	private <T extends IProjectIndex> T openNonHistorizedIndex(PublicProjectId projectId, Class<T> index)
			throws NotFoundException {
		try {
			return getIndexLayer().openNonHistorizedProjectIndex(index, projectId);
		} catch (StorageException e) {
			throw new NotFoundException("Project '%s' not found.".formatted(projectId), e);
		}
	}

	/**
	 * Trigger jobs are scheduled under the maintenance project, so its progress index is checked
	 * rather than any user project; the assigned set is only read when no queued job matches.
	 */
	private boolean isMigrationTriggerQueuedOrRunning() throws StorageException {
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(getIndexLayer(),
				SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
		return progressIndex.createJobQueueSet().stream().anyMatch(ExternalStorageMigrationService::isMigrationTrigger)
				|| progressIndex.createAssignedJobsSet().stream()
						.anyMatch(ExternalStorageMigrationService::isMigrationTrigger);
	}

	/**
	 * Matches by the fully qualified class name, so a job whose trigger name is any other string
	 * is not counted.
	 */
	@VisibleForTesting
	static boolean isMigrationTrigger(ScheduledJob job) {
		return StorageBackendMigrationTrigger.class.getName().equals(job.getTriggerName());
	}

	/**
	 * The lookup gets the project, the requested name and the global backend index; an unknown
	 * name raises StorageException carrying that name.
	 */
	private void migrateProject(PublicProjectId projectId, String targetStorageName)
			throws StorageException, NotFoundException {
		IExternalStorageConfiguration externalStorageBackend = ExternalStorageLookup.getInstance()
				.getStorageBackend(getIndexLayer().resolveToInternalProjectId(projectId), targetStorageName,
						this.<IExternalStorageProvider>openGlobalIndex(ExternalStorageBackendIndex.class))
				.orElseThrow(() -> new StorageException(
						"No external storage backend was found for " + targetStorageName));
		migrateProject(projectId, externalStorageBackend);
	}

	/**
	 * Scheduling happens only when enableMigrationModeForProject returns true, so a call that
	 * returns false leaves the trigger queue untouched.
	 */
	private void migrateProject(PublicProjectId projectId, IExternalStorageConfiguration externalStorageBackend)
			throws StorageException {
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		if (openGlobalIndex(ExternalStorageMigrationsIndex.class)
				.enableMigrationModeForProject(internalProjectId, externalStorageBackend)) {
			scheduleMigrationTrigger(internalProjectId, externalStorageBackend);
		}
	}

	private void scheduleMigrationTrigger(InternalProjectId internalProjectId,
			IExternalStorageConfiguration externalStorageBackend) throws StorageException {
		StorageBackendMigrationTrigger.schedule(getIndexLayer(), internalProjectId, externalStorageBackend);
	}

	/**
	 * Every required permission is checked for every project, e.g. three projects give six checks,
	 * and all of them run before triggerMigrations migrates anything.
	 */
	private void validatePermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			for (EProjectPermission requiredPermission : REQUIRED_PERMISSIONS) {
				permissions.checkProjectPermission(projectId, requiredPermission);
			}
		}
	}

	/**
	 * Offending projects are collected first so the error message names all of them at once; a
	 * project whose index cannot be opened aborts earlier with NotFoundException.
	 */
	private void validateChangeRetrieversRan(List<PublicProjectId> projectIds) throws StorageException {
		Set<PublicProjectId> projectsWithNoKnownRevisions = new HashSet<>();
		for (PublicProjectId projectId : projectIds) {
			if (openNonHistorizedIndex(projectId, RepositoryRevisionIndex.class).hasNoKnownRevisions()) {
				projectsWithNoKnownRevisions.add(projectId);
			}
		}

		if (!projectsWithNoKnownRevisions.isEmpty()) {
			throw new BadRequestException("No revisions for project(s) " + projectsWithNoKnownRevisions
					+ " are known to Melnevo. Please try again when all change retrievers have executed successfully.");
		}
	}

	/**
	 * allMatch stops at the first missing permission, and the wrapper lets its StorageException
	 * propagate.
	 */
	private boolean userHasRequiredPermissions(PublicProjectId projectId) throws StorageException {
		ServicePermissions permissions = getPermissions();
		return IStreamWithException.wrap(REQUIRED_PERMISSIONS.stream()).withException(StorageException.class)
				.allMatch(requiredPermission -> permissions.userHasProjectPermission(projectId, requiredPermission));
	}

	/**
	 * Each call registers another provider in the global registry; the given URI string itself is
	 * what the provider hands out as the credential value.
	 */
	private static S3ExternalStorageConfiguration createTargetStorageForGcsMigration(String gcsUri) {
		// Register a credentials provider that returns the given URI for the GCS credentials name
		ExternalCredentialsProviderRegistry.getInstance().registerProvider(name -> {
			// Answers only for the fixed migration credentials name, so the provider affects no
			// other account.
			if (GCS_MIGRATION_CREDENTIALS_NAME.equals(name)) {
				return new ExternalCredentials(GCS_MIGRATION_CREDENTIALS_NAME, gcsUri);
			}
			// Any other name gets null from this provider.
			return null;
		});
		// URI.create throws IllegalArgumentException on a malformed string, and the bucket comes
		// from the parsed URI, so an invalid URI fails before any project is migrated.
		return new S3ExternalStorageConfiguration(GCS_MIGRATION_EXTERNAL_STORAGE_NAME,
				GCS_MIGRATION_CREDENTIALS_NAME, S3UriParser.parseUri(URI.create(gcsUri)).getBucket(), "", false);
	}

	/**
	 * collectingOldUploads comes from isMigrationTriggerQueuedOrRunning; the list holds one entry
	 * per visible migrating project the caller may edit.
	 */
	public record InstanceMigrationProgress(boolean collectingOldUploads,
			List<ProjectMigrationProgress> projectMigrationProgress) {
	}

	/**
	 * All three counts come from separate index reads in getProgress.
	 */
	public record ProjectMigrationProgress(PublicProjectId projectId, long migrated, long pending, long errors) {
	}

	public record ExternalAnalysisSessionInfoDto(String sessionId, CommitDescriptor commit, String username,
			String message, String partition, boolean open, long uploadTimestamp, @Nullable String revision,
			@Nullable String repository, ExternalStorageService.@Nullable ExternalStorageBackendData targetStorage,
			boolean isMigration) {
		/**
		 * Empty optionals for revision, repository and target storage become null in the DTO; the
		 * target storage is converted through ExternalStorageBackendData.
		 */
		public static ExternalAnalysisSessionInfoDto fromInternalObject(ExternalAnalysisSessionInfo session) {
			return new ExternalAnalysisSessionInfoDto(session.getSessionId(), session.getCommit(),
					session.getUsername(), session.getMessage(), session.getPartition(), session.isOpen(),
					session.getUploadTimestamp(), session.getRevision().orElse(null),
					session.getRepository().orElse(null),
					session.getTargetStorage()
							.map(ExternalStorageService.ExternalStorageBackendData::fromInternalObject).orElse(null),
					session.isMigration());
		}
	}
}

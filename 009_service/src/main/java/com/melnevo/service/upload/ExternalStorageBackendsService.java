/*
 * REST resource under api/external-storage-backends that lists, checks, creates, updates and
 * deletes external storage backend definitions kept in the global ExternalStorageBackendIndex.
 * Request and response bodies are ExternalStorageBackendData DTOs, which are converted to and from
 * the index's ExternalStorageBackend records. The endpoints hand work to inherited helpers, and
 * the protected overrides supply the storage-specific lookup, write, delete and permission steps.
 * Create and update both end in createElement, which validates the fields and referenced
 * credentials, optionally tests a live connection, and only then writes. Deletion either refuses
 * when the backend is the global default or used by a project, or, when forced, clears those
 * references before removing the backend and its role assignments.
 */
package com.melnevo.service.upload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.StorageBackendLookup;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

@Path("api/external-storage-backends")
public class ExternalStorageBackendsService
        extends ElementListServiceBase<ExternalStorageBackendsService.ExternalStorageBackendData> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Name of the boolean query parameter on DELETE; when true, the blocking checks are skipped
	 * and references to the backend are reset instead.
	 */
	public static final String FORCE_DELETION = "force-deletion";

	/**
	 * Whether a connection check to the external storage backends should be performed on creating/updating of external
	 * storage backends.
	 * <p>
	 * Should always be {@code true} in production. Disabled for tests.
	 * </p>
	 */
	private static boolean shouldCheckConnection = true;

	/**
	 * The flag is static, so calling this switches connection tests off for every instance for the
	 * rest of the JVM's life; nothing here turns them back on.
	 */
	@VisibleForTesting
	public static void disableConnectionCheck() {
		shouldCheckConnection = false;
	}

	/**
	 * The DTO of an external storage backend, used as the payload for get requests, as well as update/create requests.
	 */
	public static final class ExternalStorageBackendData {

		private static final String EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY = "externalStorageBackendName";
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";
		private static final String BACKEND_PROTOCOL_PROPERTY = "backendProtocol";
		private static final String REPOSITORY_OR_BUCKET_NAME_PROPERTY = "repositoryOrBucketName";
		private static final String USE_S3_CREDENTIALS_PROCESS_PROPERTY = "useS3CredentialsProcess";
		private static final String USE_REVISION_BASED_BACKEND_PROPERTY = "useRevisionBasedBackend";
		private static final String UPLOAD_PATH_PREFIX_PROPERTY = "uploadPathPrefix";

		@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY)
		public final String uploadPathPrefix;
		@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY)
		public final String externalStorageBackendName;
		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;
		@JsonProperty(BACKEND_PROTOCOL_PROPERTY)
		public final EExternalStorageBackendProtocol backendProtocol;
		@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY)
		public final String repositoryOrBucketName;

		/**
		 * Primitive booleans: when a request omits these properties, Jackson by default passes
		 * false to the creator rather than failing.
		 */
		@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY)
		public final boolean useS3CredentialsProcess;
		@JsonProperty(USE_REVISION_BASED_BACKEND_PROPERTY)
		public final boolean useRevisionBasedBackend;

		/**
		 * Copies a stored record into a DTO; used as the method reference when mapping index
		 * results in getAllExternalStorageBackends and getElement.
		 */
		private ExternalStorageBackendData(ExternalStorageBackend externalStorageBackend) {
			this.externalStorageBackendName = externalStorageBackend.externalStorageBackendName();
			this.credentialsName = externalStorageBackend.credentialsName();
			this.backendProtocol = externalStorageBackend.backendProtocol();
			this.repositoryOrBucketName = externalStorageBackend.repositoryOrBucketName();
			this.uploadPathPrefix = externalStorageBackend.uploadPathPrefix();
			this.useS3CredentialsProcess = externalStorageBackend.useS3CredentialsProcess();
			this.useRevisionBasedBackend = externalStorageBackend.useRevisionBasedBackend();
		}

		/**
		 * No checks happen here, so any field may be null or empty; validateExternalStorageBackend
		 * enforces the rules when the DTO is stored.
		 */
		@JsonCreator
		public ExternalStorageBackendData(
				@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY) String externalStorageBackendName,
				@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
				@JsonProperty(BACKEND_PROTOCOL_PROPERTY) EExternalStorageBackendProtocol backendProtocol,
				@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY) String repositoryOrBucketName,
				@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY) String uploadPathPrefix,
				@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY) boolean useS3CredentialsProcess,
				@JsonProperty(USE_REVISION_BASED_BACKEND_PROPERTY) boolean useRevisionBasedBackend) {
			this.externalStorageBackendName = externalStorageBackendName;
			this.credentialsName = credentialsName;
			this.backendProtocol = backendProtocol;
			this.uploadPathPrefix = uploadPathPrefix;
			this.repositoryOrBucketName = repositoryOrBucketName;
			this.useS3CredentialsProcess = useS3CredentialsProcess;
			this.useRevisionBasedBackend = useRevisionBasedBackend;
		}
	}

	@GET
	@Operation(summary = "Get all external storage backends", description = "Retrieves all available external storage backends in the system.", tags = {
			"External Storage Backends"})
	@RequiresNoPermission(description = "No permissions needed, as the service will only return backends visible to current user.")
	public List<ExternalStorageBackendData> getAllExternalStorageBackends() throws StorageException {
		// The index contents are first narrowed to what the current user's permissions allow and
		// only then mapped to DTOs, so hidden backends never appear in the result.
		return CollectionUtils.map(
				PermissionFilterUtils.getVisibleExternalStorageBackends(getPermissions(),
						openGlobalIndex(ExternalStorageBackendIndex.class)),
				ExternalStorageBackendData::new);
	}

	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service checks whether the backend already exists for every user to prohibit overwriting backends not visible for the current user")
	@Operation(summary = "Check if external storage backends exist", description = "Checks if the external storage backend identified by the given name exist.", tags = {
			"External Storage Backends"}, responses = {
			@ApiResponse(responseCode = "404", description = "external storage backends with given name do not exist.")})
	@Path("{externalStorageBackendName}")
	public ExternalStorageBackendData externalStorageBackendExists(
			@Parameter(description = "Name of the external storage backend to check") @PathParam("externalStorageBackendName") String externalStorageBackendName)
			throws StorageException {
		return getElementWithExistsCheck(externalStorageBackendName);
	}

	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, permissions = EBasicPermission.DELETE, entityPathParameter = "externalStorageBackendName")
	@Operation(summary = "Delete external storage backends", description = "Deletes the external storage backends identified by the given name from the system", tags = {
			"External Storage Backends"}, responses = {
			@ApiResponse(responseCode = "404", description = "external storage backends identified by the given name do not exist in the system."),
			@ApiResponse(responseCode = "400", description = "external storage backends identified by the given name are used by at least one existing project."),
			@ApiResponse(responseCode = "400", description = "external storage backends identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Update of external storage backends rejected due to project validation error.")})
	@Path("{externalStorageBackendName}")
	public void deleteExternalStorageBackend(
			@Parameter(description = "Name of the external storage backend to delete") @PathParam("externalStorageBackendName") String externalStorageBackendName,
			@Parameter(description = "Force deletion of the external storage backend.") @QueryParam(FORCE_DELETION) boolean skipValidation)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Resolving the name first means an unknown backend fails before any validation, reset or
		// deletion runs.
		ExternalStorageBackendData externalStorageBackend = getElementWithExistsCheck(externalStorageBackendName);
		// skipValidation comes from the force-deletion query parameter; when it is absent JAX-RS
		// supplies false, so the checked path is the default.
		deleteExternalStorageBackendWithValidation(externalStorageBackend, skipValidation);
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_STORAGE_BACKENDS)
	@Operation(summary = "Create external storage backend", description = "Creates new external storage backend.", tags = {
			"External Storage Backends"}, responses = {
			@ApiResponse(responseCode = "400", description = "Backend name in the provided backend is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided backend is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided backend does not reference existing credentials."),
			@ApiResponse(responseCode = "400", description = "Bucket/repository name in the provided backend is null or empty.")})
	public void createExternalStorageBackend(
			@RequestBody(required = true) ExternalStorageBackendData newValue) throws StorageException {
		// The overrides below supply the pieces: createElement validates and stores, and
		// createPermissions makes the current user owner of the new name.
		createElementAndPermissions(newValue);
	}

	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, permissions = EBasicPermission.EDIT, entityPathParameter = "externalStorageBackendName")
	@Operation(description = "Updates the external storage backend identified by the given name with the value in the request body.", tags = {
			"External Storage Backends"}, responses = {
			@ApiResponse(responseCode = "400", description = "No backend with the given name exists."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided backend is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided backend does not reference existing credentials."),
			@ApiResponse(responseCode = "400", description = "Bucket/repository name in the provided backend is null or empty."),
			@ApiResponse(responseCode = "400", description = "Backend name in the provided external storage backend is different from the name in the existing backend.")}, summary = "Update external storage backends")
	@Path("{externalStorageBackendName}")
	public void updateExternalStorageBackend(@RequestBody(required = true) ExternalStorageBackendData newValue,
			@Parameter(description = "Name of the external storage backend which should be updated.") @PathParam("externalStorageBackendName") String externalStorageBackendName)
			throws StorageException {
		// getElement returns null rather than throwing, which is why a missing backend yields 400
		// here instead of the 404 used by the read and delete endpoints.
		ExternalStorageBackendData externalStorageBackendData = getElement(externalStorageBackendName);

		if (externalStorageBackendData == null) {
			throw new BadRequestException("No backend with the name '" + externalStorageBackendName + "' exists.");
		}
		// The path name only selects the existing entry; updateElement then requires the body to
		// carry the same name, so path "a" with body name "b" is rejected.
		updateElement(externalStorageBackendData, newValue);
	}

	@Override
	protected void createPermissions(ExternalStorageBackendData newElement) throws StorageException {
		// Ownership is keyed by backend name, the same value the EDIT and DELETE annotations read
		// from the path parameter.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
				newElement.externalStorageBackendName);
	}

	@Override
	protected ExternalStorageBackendData getElement(String elementName) throws StorageException {
		// An unknown name maps to null instead of an exception, so callers must test the result.
		return openGlobalIndex(ExternalStorageBackendIndex.class).getExternalStorageBackend(elementName)
				.map(ExternalStorageBackendData::new).orElse(null);
	}

	@Override
	protected void deleteElement(ExternalStorageBackendData externalStorageBackend)
			throws StorageException {
		// The index delete takes a full ExternalStorageBackend, so the DTO is rebuilt into one
		// with all seven fields.
		openGlobalIndex(ExternalStorageBackendIndex.class)
				.deleteExternalStorageBackend(createExternalStorageBackendFromData(externalStorageBackend));
	}

	@Override
	protected void deletePermissions(ExternalStorageBackendData externalStorageBackendData) throws StorageException {
		// Removes every role assignment for this name, so a backend later created with the same
		// name starts without the old grants.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS, externalStorageBackendData.externalStorageBackendName);
	}

	@Override
	protected void updateElement(ExternalStorageBackendData oldExternalStorageBackend,
			ExternalStorageBackendData newExternalStorageBackend) throws StorageException, BadRequestException {
		// The old name comes from the index; if the new DTO has a null name, equals returns false
		// and the update is rejected as a rename.
		if (!oldExternalStorageBackend.externalStorageBackendName
				.equals(newExternalStorageBackend.externalStorageBackendName)) {
			throw new BadRequestException(
					"External storage backends can't be renamed. Delete old external storage backend and create a new one instead.");
		}
		// Update reuses the create path, so an update gets the same validation and connection test
		// and is written under the unchanged name.
		createElement(newExternalStorageBackend);
	}

	@Override
	protected void createElement(ExternalStorageBackendData newExternalStorageBackend)
			throws StorageException, BadRequestException {
		// Validation runs on the converted record, so it checks exactly what will be stored.
		ExternalStorageBackend actualExternalStorageBackend = createExternalStorageBackendFromData(
				newExternalStorageBackend);
		// Validation precedes the write, so any rejected request leaves the index as it was.
		validateExternalStorageBackend(actualExternalStorageBackend, openGlobalIndex(ExternalCredentialsIndex.class));
		openGlobalIndex(ExternalStorageBackendIndex.class).setExternalStorageBackend(actualExternalStorageBackend);
		LOGGER.info("Successfully created or updated: {}.", actualExternalStorageBackend);
	}

	private void validateExternalStorageBackend(ExternalStorageBackend newExternalStorageBackend,
			IExternalCredentialsProvider credentialsProvider)
			throws BadRequestException, StorageException {
		// Checks run in a fixed order (name, credentials name, credentials existence, bucket,
		// prefix, connection); the first failure throws, so a client sees one problem per request.
		if (StringUtils.isEmpty(newExternalStorageBackend.externalStorageBackendName())) {
			throw new BadRequestException("External storage backend name can't be null or empty.");
		}

		if (StringUtils.isEmpty(newExternalStorageBackend.credentialsName())) {
			throw new BadRequestException("Credentials name can't be null or empty.");
		}

		// Credentials are resolved from the global credentials index passed in by createElement; a
		// name that is set but unknown gives 400.
		ExternalCredentials externalCredentials = credentialsProvider
				.getExternalCredentials(newExternalStorageBackend.credentialsName());
		if (externalCredentials == null) {
			throw new BadRequestException("Could not find the referenced credentials.");
		}

		if (StringUtils.isEmpty(newExternalStorageBackend.repositoryOrBucketName())) {
			throw new BadRequestException("Repository/bucket name can't be null or empty.");
		}

		// Only a leading slash is refused: "uploads/team" passes, "/uploads" is rejected with 400.
		if (StringUtils.startsWithOneOf(newExternalStorageBackend.uploadPathPrefix(), "/")) {
			throw new BadRequestException("The upload path prefix can't have a leading slash (\"/\").");
		}

		// The connection test is last so no network call is made for input that already fails the
		// field checks.
		validateConnectionToExternalStorageBackend(newExternalStorageBackend, externalCredentials);
	}

	private void validateConnectionToExternalStorageBackend(ExternalStorageBackend newExternalStorageBackend,
			ExternalCredentials externalCredentials) throws BadRequestException, StorageException {
		// Reads the static flag, so a single disableConnectionCheck call affects every later
		// create and update.
		if (!shouldCheckConnection) {
			return;
		}

		try {
			// The client type is chosen from the backend's protocol, using the credentials found
			// during validation.
			SimpleArtifactStoreClientBase<?> ArtifactStoreClient = ArtifactStoreUtils.getClientForProtocol(
					newExternalStorageBackend, externalCredentials, getIndexLayer());

			// Testing with the bucket and prefix makes a wrong bucket name or unreachable prefix
			// fail the create or update instead of surfacing at first upload.
			ArtifactStoreClient.testConnection(newExternalStorageBackend.repositoryOrBucketName(),
					newExternalStorageBackend.uploadPathPrefix());
		} catch (ProjectConfigurationException | RepositoryException e) {
			throw new BadRequestException(e);
		}
	}

	/**
	 * Plain field copy; the record's constructor order is name, credentials, protocol, bucket,
	 * prefix, S3 credentials process flag, revision flag, so swapping same-typed arguments would
	 * compile silently.
	 */
	private static ExternalStorageBackend createExternalStorageBackendFromData(
			ExternalStorageBackendData externalStorageBackendData)
			throws BadRequestException {
		return new ExternalStorageBackend(externalStorageBackendData.externalStorageBackendName,
				externalStorageBackendData.credentialsName, externalStorageBackendData.backendProtocol,
				externalStorageBackendData.repositoryOrBucketName, externalStorageBackendData.uploadPathPrefix,
				externalStorageBackendData.useS3CredentialsProcess,
				externalStorageBackendData.useRevisionBasedBackend);
	}

	private void deleteExternalStorageBackendWithValidation(ExternalStorageBackendData externalStorageBackend,
			boolean skipValidation)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		if (!skipValidation) {
			// Both checks add to one map keyed by project id (or a global-default label), so the
			// client gets every blocker in a single response.
			ListMap<String, String> errorsByProject = new ListMap<>();
			validateNotGlobalDefaultStorageBackend(externalStorageBackend, errorsByProject);
			validateNotUsedByAnyProjects(externalStorageBackend, errorsByProject);
			if (!errorsByProject.isEmpty()) {
				// The body lists, for each key, its messages as a string array.
				throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
						.entity(errorsByProject.collectionsToArrays(String.class)).build());
			}
		} else {
			// Forced path order: the global default is reset, then each affected project, and only
			// then the backend is deleted; if a project refresh throws, the backend stays but the
			// earlier resets have already happened.
			resetGlobalDefault(externalStorageBackend);
			resetAffectedProjects(externalStorageBackend);
		}
		deleteElementAndPermissions(externalStorageBackend);
	}

	private void validateNotUsedByAnyProjects(ExternalStorageBackendData externalStorageBackend,
			ListMap<String, String> errorsByProject) throws StorageException {
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);
		// Only the keys are used, giving one message per affected project regardless of how many
		// configurations were collected for it.
		for (PublicProjectId project : affectedProjects.getKeys()) {
			errorsByProject.add(project.projectId, "External storage backend is used by this project.");
		}
	}

	private void validateNotGlobalDefaultStorageBackend(ExternalStorageBackendData externalStorageBackend,
			ListMap<String, String> errorsByProject) throws StorageException {
		// The global default lives in the server options; an empty Optional means no default is
		// set and nothing is reported.
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefaultStorageBackend = StorageBackendLookup
				.getGlobalDefaultStorageBackend(serverOptionIndex);
		if (globalDefaultStorageBackend.isPresent()
				&& Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			// A fixed label stands in for a project id so the global-default conflict fits the
			// same per-project map.
			errorsByProject.add("All Projects (Global Default)", "External storage backend is used as global default.");
		}
	}

	private void resetAffectedProjects(ExternalStorageBackendData externalStorageBackend)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// One ProjectCreator, built with the current user's name and the PROJECT_CREATION reason,
		// is reused for every affected project.
		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(), getUser().getUsername(),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);
		for (ProjectConfiguration projectConfiguration : affectedProjects.getValues()) {
			// The reference is cleared on the loaded configuration before refreshing, so the
			// refresh works with a project that no longer names this backend.
			projectConfiguration.setExternalStorageBackend(null);
			projectCreator.refreshProject(projectConfiguration, false, false, true, false);
		}
	}

	private void resetGlobalDefault(ExternalStorageBackendData externalStorageBackend) throws StorageException {
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefaultStorageBackend = StorageBackendLookup
				.getGlobalDefaultStorageBackend(serverOptionIndex);
		// Same lookup and comparison as validateNotGlobalDefaultStorageBackend, so both paths
		// agree on when the backend counts as the global default.
		if (globalDefaultStorageBackend.isPresent()
				&& Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			// The option is overwritten with a newly built ExternalStorageBackendOption rather
			// than removed.
			serverOptionIndex.setOption("server:default-external-storage-backend",
					new ExternalStorageBackendOption());
		}
	}

	private ListMap<PublicProjectId, ProjectConfiguration> getAffectedProjects(
			ExternalStorageBackendData externalStorageBackend) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = new ListMap<>();
		// Every project's configuration is loaded, so the cost of each delete grows with the
		// number of projects.
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects already being deleted are ignored, so they neither block deletion nor get
			// refreshed.
			if (projectInfo.isDeleting()) {
				continue;
			}
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectInfo,
					getIndexLayer());
			// Objects.equals lets projects with no backend (null) pass without error; they never
			// match, since the name being deleted came from the index.
			if (Objects.equals(configuration.getExternalStorageBackend(),
					externalStorageBackend.externalStorageBackendName)) {
				// Keyed by the project's primary public id, whose projectId becomes the error key
				// in validateNotUsedByAnyProjects.
				affectedProjects.add(projectInfo.getPrimaryPublicId(), configuration);
			}
		}
		return affectedProjects;
	}

}

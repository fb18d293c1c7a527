/*
 * Serves REST endpoints under api/external-storage-backends that list, create, update and delete
 * external storage backend configurations kept in the global ExternalStorageBackendIndex. Requests
 * carry ExternalStorageBackendData objects, which toInternalObject turns into S3 or file-system
 * configurations. These are checked against stored credentials and, unless switched off for tests,
 * by a live connection test before they are written. Deletion either refuses when the backend is
 * the global default or is used by a project that is not being deleted, or, when forced, clears
 * those references first. The protected overrides give the ElementListServiceBase base class its
 * lookup, storage and permission steps. While the DISABLE_EXTERNAL_STORAGE_CONFIGURATION toggle is
 * on, listing returns nothing and every changing call is refused.
 */
package com.melnevo.service.upload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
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
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Service that provides access to external storages instances. */
@NullMarked
@Path("api/external-storage-backends")
public class ExternalStorageService
		extends ElementListServiceBase<ExternalStorageService.ExternalStorageBackendData> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Query parameter of the delete endpoint; when true, the usage checks are skipped and existing
	 * references are cleared instead.
	 */
	private static final String FORCE_DELETION_PARAMETER_NAME = "force-deletion";

	/**
	 * Read only by validateAndStore; when true, the connection test is skipped but credential
	 * validation still runs.
	 */
	private static boolean skipConnectionValidationForTesting = false;

	/**
	 * Disables the connection validation test for the scope of the returned
	 * handle. Since setting and resetting is done statically, it is
	 * <b>highly risky</b> to execute any test in parallel while the handle is
	 * open! It stays open until you close it.
	 */
	@TestOnly
	public static AutoCloseable skipConnectionValidation() {
		skipConnectionValidationForTesting = true;
		// Closing sets the flag to false whatever it was before, so with nested handles, closing
		// the inner one turns the test back on while the outer one is still open.
		return () -> skipConnectionValidationForTesting = false;
	}

	@GET
	@Operation(summary = "Get all external storages",
			description = "Retrieves all available external storages.",
			tags = "External Storage Backends")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return backends visible to current user.")
	public List<ExternalStorageBackendData> getAllExternalStorageBackends() throws StorageException {
		// Unlike the changing endpoints, listing does not throw when the toggle is on; it answers
		// with an empty list.
		if (isOverwriteFeatureToggleEnabled()) {
			return CollectionUtils.emptyList();
		}

		// Only backends the current user's permissions allow are returned, so no permission
		// annotation is needed on this endpoint.
		Collection<IExternalStorageConfiguration> externalStorages = PermissionFilterUtils
				.getVisibleExternalStorageConfigurations(getPermissions(),
						openGlobalIndex(ExternalStorageBackendIndex.class));
		// Each stored configuration becomes a DTO; a configuration type other than S3 or file
		// system would throw there.
		return CollectionUtils.map(externalStorages, ExternalStorageBackendData::fromInternalObject);
	}

	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
			permissions = EBasicPermission.DELETE, entityPathParameter = "externalStorageBackendName")
	@Operation(summary = "Delete external storages",
			description = "Deletes the external storages identified by the given name from the system.",
			tags = "External Storage Backends", responses = {
			@ApiResponse(responseCode = "404",
					description = "External storages identified by the given name do not exist in the system."),
			@ApiResponse(responseCode = "400",
					description = "External storages identified by the given name are used by at least one existing project."),
			@ApiResponse(responseCode = "400",
					description = "External storages identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400",
					description = "Update of external storages rejected due to project validation error.") })
	@Path("{externalStorageBackendName}")
	public void deleteExternalStorageBackend(
			@Parameter(description = "Name of the external storage to delete")
			@PathParam("externalStorageBackendName") String externalStorageBackendName,
			@Parameter(description = "Force deletion of the external storage.")
			@QueryParam(FORCE_DELETION_PARAMETER_NAME) boolean skipValidation)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// The toggle is checked before the name lookup, so with the toggle on, even an unknown
		// name gets the not-allowed error rather than not-found.
		checkOverwriteFeatureToggle();
		// this action requires some custom validation logic, so we do not use
		// deleteElementAndPermissions() directly.

		ExternalStorageBackendData externalStorageBackend = getElementWithExistsCheck(externalStorageBackendName);
		// The force-deletion query value arrives here as skipValidation and picks between refusing
		// on use and clearing every use.
		deleteExternalStorageBackendWithValidation(externalStorageBackend, skipValidation);
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_STORAGE_BACKENDS)
	@Operation(summary = "Create external storage", description = "Creates new external storage.",
			tags = "External Storage Backends", responses = {
			@ApiResponse(responseCode = "400", description = "Storage name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400",
					description = "Credentials name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage does not " +
					"reference existing credentials."),
			@ApiResponse(responseCode = "400",
					description = "Bucket/repository name in the provided storage is null or empty.") })
	public void createExternalStorageBackend(
			@RequestBody(required = true) ExternalStorageBackendData newValue) throws StorageException {
		checkOverwriteFeatureToggle();
		// The duplicate-name check, validation and storing are in createElement below, and owner
		// assignment is in createPermissions.
		createElementAndPermissions(newValue);
	}

	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
			permissions = EBasicPermission.EDIT, entityPathParameter = "externalStorageBackendName")
	@Operation(summary = "Update external storages",
			description = "Updates the external storage identified by the given name with the value in the request body.",
			tags = "External Storage Backends", responses = {
			@ApiResponse(responseCode = "400", description = "No storage with the given name exists."),
			@ApiResponse(responseCode = "400",
					description = "Credentials name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400", description = "Credentials name in the provided storage does not " +
					"reference existing credentials."),
			@ApiResponse(responseCode = "400",
					description = "Bucket/repository name in the provided storage is null or empty."),
			@ApiResponse(responseCode = "400", description = "Storage name in the provided external storage is " +
					"different from the name in the existing backend.") })
	@Path("{externalStorageBackendName}")
	public void updateExternalStorageBackend(
			@RequestBody(required = true) ExternalStorageBackendData newValue,
			@Parameter(description = "Name of the external storage which should be updated.")
			@PathParam("externalStorageBackendName") String externalStorageBackendName) throws StorageException {
		checkOverwriteFeatureToggle();
		// The lookup uses the path name, but updateElement compares it with the body's name. For
		// example, PUT on "alpha" with a body named "beta" finds "alpha", sees the names differ
		// and answers 400.
		ExternalStorageBackendData externalStorageBackendData = getElementWithExistsCheck(externalStorageBackendName);
		updateElement(externalStorageBackendData, newValue);
	}

	@Override
	protected void createPermissions(ExternalStorageBackendData newElement) throws StorageException {
		// Ownership is keyed by the backend name, the same key that deletePermissions removes.
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
						newElement.externalStorageBackendName);
	}

	@Override
	protected @Nullable ExternalStorageBackendData getElement(String elementName) throws StorageException {
		// An absent name yields null rather than an empty Optional.
		return openGlobalIndex(ExternalStorageBackendIndex.class).getExternalStorageBackend(elementName).map(
				ExternalStorageBackendData::fromInternalObject).orElse(null);
	}

	@Override
	protected void deleteElement(ExternalStorageBackendData externalStorageBackend) throws StorageException {
		// The DTO is turned back into an internal configuration, and that object is what the index
		// deletes.
		openGlobalIndex(ExternalStorageBackendIndex.class)
				.deleteExternalStorageBackend(externalStorageBackend.toInternalObject());
	}

	@Override
	protected void deletePermissions(ExternalStorageBackendData externalStorageBackendData) throws StorageException {
		// All role assignments under this name are removed, so a backend created later with the
		// same name starts without the old grants.
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
						externalStorageBackendData.externalStorageBackendName);
	}

	@Override
	protected void updateElement(ExternalStorageBackendData oldExternalStorage,
	                             ExternalStorageBackendData updatedExternalStorage)
			throws StorageException, BadRequestException {
		// The stored name is never null, so a body without a name fails this check and is rejected
		// like a rename.
		if (!oldExternalStorage.externalStorageBackendName.equals(
				updatedExternalStorage.externalStorageBackendName)) {
			throw new BadRequestException(
					"External storages can't be renamed. "
							+ "Delete old external storage and create a new one instead.");
		}

		// Uses the same validation as creation; storing replaces the existing entry under the same
		// name.
		validateAndStore(updatedExternalStorage, openGlobalIndex(ExternalStorageBackendIndex.class));

		LOGGER.info("Successfully updated '{}'.", updatedExternalStorage.externalStorageBackendName);
	}

	@Override
	protected void createElement(ExternalStorageBackendData newExternalStorage)
			throws StorageException, BadRequestException {
		ExternalStorageBackendIndex index = openGlobalIndex(ExternalStorageBackendIndex.class);

		// Duplicates are rejected with 400 before any credential check or connection attempt.
		if (index.getExternalStorageBackend(newExternalStorage.externalStorageBackendName).isPresent()) {
			throw new BadRequestException(
					"External storage with name '%s' already exists."
							.formatted(newExternalStorage.externalStorageBackendName)
			);
		}

		validateAndStore(newExternalStorage, index);
		LOGGER.info("Successfully created '{}'.", newExternalStorage.externalStorageBackendName);
	}

	private void validateAndStore(ExternalStorageBackendData newExternalStorageBackend,
	                              ExternalStorageBackendIndex index)
			throws StorageException {
		// Conversion happens outside the try, so a body without a protocol fails in the enum
		// switch with a NullPointerException, not a 400.
		IExternalStorageConfiguration actualExternalStorageBackend = newExternalStorageBackend.toInternalObject();
		try {
			// The credentials index serves both the validation and the client built for the
			// connection test.
			IExternalCredentialsProvider externalAccountProvider = openGlobalIndex(ExternalCredentialsIndex.class);
			// Checks the configuration against the stored credentials; a failure throws
			// ConnectorValidationException, which is handled below.
			actualExternalStorageBackend.validate(externalAccountProvider);
			if (!skipConnectionValidationForTesting) {
				// The connection test receives a factory that builds a client for the backend's
				// protocol from the credentials and the server options.
				actualExternalStorageBackend.testConnection(
						externalStorage -> ArtifactStoreUtils.getClientForProtocol(
								externalStorage,
								externalAccountProvider,
								getIndexLayer().openGlobalIndex(ServerOptionIndex.class)
						)
				);
			}
		} catch (ConnectorValidationException e) {
			// Only connector validation failures become 400 responses; storage and other errors
			// pass through unchanged.
			throw new BadRequestException(e);
		}

		// Reached only after validation and the connection test pass, so a failed check writes
		// nothing.
		index.setExternalStorageBackend(actualExternalStorageBackend);
	}

	private void deleteExternalStorageBackendWithValidation(ExternalStorageBackendData externalStorageBackend,
	                                                        boolean skipValidation)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Every problem is collected before failing, so one response lists both the global-default
		// use and each using project.
		if (!skipValidation) {
			// Keys are project ids, or a fixed label for the global default; values are the
			// messages for that key.
			ListMap<String, String> errorsByProject = new ListMap<>();
			validateNotGlobalDefaultStorageBackend(externalStorageBackend, errorsByProject);

			validateNotUsedByAnyProjects(externalStorageBackend, errorsByProject);

			if (!errorsByProject.isEmpty()) {
				// The body maps each key to an array of messages, for example {"proj-a":
				// ["External storage is used by this project."]}.
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(errorsByProject.collectionsToArrays(String.class)).build());
			}
		} else {
			// The forced path first clears the global default and then detaches every using
			// project, so nothing still points at the backend when it is removed.
			resetGlobalDefault(externalStorageBackend);
			resetAffectedProjects(externalStorageBackend);
		}

		// Both paths end here; without force it is reached only when no errors were found.
		deleteElementAndPermissions(externalStorageBackend);
	}

	private void validateNotUsedByAnyProjects(ExternalStorageBackendData externalStorageBackend,
	                                          ListMap<String, String> errorsByProject) throws StorageException {
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);
		// Adds one message per using project, keyed by its primary public id.
		for (PublicProjectId project : affectedProjects.getKeys()) {
			errorsByProject.add(project.projectId, "External storage is used by this project.");
		}
	}

	private void validateNotGlobalDefaultStorageBackend(ExternalStorageBackendData externalStorageBackend,
	                                                    ListMap<String, String> errorsByProject)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefaultStorageBackend = getGlobalDefaultStorageBackend(serverOptionIndex);

		// Matches by exact name; when no default is set, nothing is added.
		if (globalDefaultStorageBackend.isPresent() &&
				Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			// FIXME this is dangerous, as this is not the primary public id of a project, but they look the same
			errorsByProject.add("All Projects (Global Default)", "External storage is used as global default.");
		}
	}

	/**
	 * An unset option and an option whose backend field is null both give an empty Optional,
	 * because map turns a null result into empty.
	 */
	private static Optional<String> getGlobalDefaultStorageBackend(ServerOptionIndex optionIndex)
			throws StorageException {
		return Optional.ofNullable(ServerOptionRegistry.getInstance()
						.getOption("server", "default-external-storage-backend", null,
								ExternalStorageBackendOption.class, optionIndex))
				.map(option -> option.defaultExternalStorageBackend);
	}

	private void resetAffectedProjects(ExternalStorageBackendData externalStorageBackend)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// One ProjectCreator, acting under the current user's name, is reused for every affected
		// project.
		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(),
				getUser().getUsername(), ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		// Uses the same search as the non-forced check, so the projects detached here are the ones
		// that check would have reported.
		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = getAffectedProjects(externalStorageBackend);
		for (ProjectConfiguration projectConfiguration : affectedProjects.getValues()) {
			// The reference is cleared before the refresh, so the refreshed project configuration
			// no longer names the backend.
			projectConfiguration.setExternalStorageBackend(null);
			projectCreator.refreshProject(projectConfiguration, false, false, true, false);
		}
	}

	private void resetGlobalDefault(ExternalStorageBackendData externalStorageBackend) throws StorageException {
		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		// The default is read the same way as in validateNotGlobalDefaultStorageBackend.
		Optional<String> globalDefaultStorageBackend = getGlobalDefaultStorageBackend(serverOptionIndex);

		if (globalDefaultStorageBackend.isPresent() &&
				Objects.equals(globalDefaultStorageBackend.get(), externalStorageBackend.externalStorageBackendName)) {
			// A new default option replaces the old one only when it named this backend, so other
			// defaults stay as they are.
			serverOptionIndex.setOption("server:default-external-storage-backend",
					new ExternalStorageBackendOption());
		}
	}

	private ListMap<PublicProjectId, ProjectConfiguration> getAffectedProjects(ExternalStorageBackendData externalStorage)
			throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		ListMap<PublicProjectId, ProjectConfiguration> affectedProjects = new ListMap<>();

		// Projects being deleted are skipped, so they neither block deletion nor get refreshed.
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if (projectInfo.isDeleting()) {
				continue;
			}

			// Each remaining project must have a configuration; if one is missing, a
			// NullPointerException naming the project ends the whole search.
			ProjectConfiguration configuration = Objects.requireNonNull(
					ProjectConfigurationUtils.getProjectConfiguration(projectInfo, getIndexLayer()),
					"Project configuration not found for project '%s'."
							.formatted(projectInfo.getPrimaryPublicId()));
			// A project without a backend holds null, which never equals a stored backend name.
			if (Objects.equals(configuration.getExternalStorageBackend(), externalStorage.externalStorageBackendName)) {
				affectedProjects.add(projectInfo.getPrimaryPublicId(), configuration);
			}
		}
		return affectedProjects;
	}

	/**
	 * Every changing endpoint calls this first; while the toggle is on, they answer with
	 * NotAllowedException instead of touching the index.
	 */
	private static void checkOverwriteFeatureToggle() throws NotAllowedException {
		if (isOverwriteFeatureToggleEnabled()) {
			throw new NotAllowedException("External storage is not configurable on this server.");
		}
	}

	private static boolean isOverwriteFeatureToggleEnabled() {
		return EFeatureToggle.DISABLE_EXTERNAL_STORAGE_CONFIGURATION.isEnabled();
	}

	/** Data transfer object for {@link IExternalStorageConfiguration}. */
	public static final class ExternalStorageBackendData {

		/**
		 * These constants are shared by the field annotations and the JsonCreator parameters, so
		 * JSON names are the same when reading and writing.
		 */
		private static final String EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY = "externalStorageBackendName";
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";
		private static final String BACKEND_PROTOCOL_PROPERTY = "backendProtocol";
		private static final String REPOSITORY_OR_BUCKET_NAME_PROPERTY = "repositoryOrBucketName";
		private static final String USE_S3_CREDENTIALS_PROCESS_PROPERTY = "useS3CredentialsProcess";
		private static final String UPLOAD_PATH_PREFIX_PROPERTY = "uploadPathPrefix";

		@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY)
		public final String externalStorageBackendName;
		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;
		@JsonProperty(BACKEND_PROTOCOL_PROPERTY)
		public final EExternalStorageBackendProtocolDto backendProtocol;
		@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY)
		public final String repositoryOrBucketName;
		/**
		 * Only S3 backends use this; file-system backends always set it to false.
		 */
		@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY)
		public final boolean useS3CredentialsProcess;
		@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY)
		public final String uploadPathPrefix;

		@VisibleForTesting
		public ExternalStorageBackendData(S3ExternalStorageConfiguration s3Configuration) {
			this.externalStorageBackendName = s3Configuration.name();
			this.credentialsName = s3Configuration.credentialsName();
			this.backendProtocol = EExternalStorageBackendProtocolDto.S3;
			this.repositoryOrBucketName = s3Configuration.bucketName();
			this.uploadPathPrefix = s3Configuration.uploadPathPrefix();
			this.useS3CredentialsProcess = s3Configuration.useS3CredentialsProcess();
		}

		private ExternalStorageBackendData(FileSystemExternalStorageConfiguration fileSystemConfiguration) {
			this.externalStorageBackendName = fileSystemConfiguration.name();
			// For file-system backends the credentials field carries the path, and
			// toInternalObject passes it back as the path, so a path such as "/data/store"
			// survives a round trip.
			this.credentialsName = fileSystemConfiguration.path();
			// The lookup yields FILE_SYSTEM for this configuration type.
			this.backendProtocol = EExternalStorageBackendProtocolDto.fromInternalObject(fileSystemConfiguration);
			// Fields used only by S3 are set to empty strings and false.
			this.uploadPathPrefix = "";
			this.repositoryOrBucketName = "";
			this.useS3CredentialsProcess = false;
		}

		@JsonCreator
		public ExternalStorageBackendData(
				@JsonProperty(EXTERNAL_STORAGE_BACKEND_NAME_PROPERTY) String externalStorageBackendName,
				@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
				@JsonProperty(BACKEND_PROTOCOL_PROPERTY) EExternalStorageBackendProtocolDto backendProtocol,
				@JsonProperty(REPOSITORY_OR_BUCKET_NAME_PROPERTY) String repositoryOrBucketName,
				@JsonProperty(UPLOAD_PATH_PREFIX_PROPERTY) String uploadPathPrefix,
				@JsonProperty(USE_S3_CREDENTIALS_PROCESS_PROPERTY) boolean useS3CredentialsProcess) {
			this.externalStorageBackendName = externalStorageBackendName;
			this.credentialsName = credentialsName;
			this.backendProtocol = backendProtocol;
			this.uploadPathPrefix = uploadPathPrefix;
			this.repositoryOrBucketName = repositoryOrBucketName;
			this.useS3CredentialsProcess = useS3CredentialsProcess;
		}

		public static ExternalStorageBackendData fromInternalObject(IExternalStorageConfiguration configuration) {
			// Picks the constructor by the configuration's runtime type; any other implementation
			// ends in a MatchException, so a new type needs a case here.
			return switch (configuration) {
				case S3ExternalStorageConfiguration s3Configuration ->
						new ExternalStorageBackendData(s3Configuration);
				case FileSystemExternalStorageConfiguration fileSystemConfiguration ->
						new ExternalStorageBackendData(fileSystemConfiguration);
				default -> throw new MatchException(null, null);
			};
		}

		public IExternalStorageConfiguration toInternalObject() {
			// FILE_SYSTEM uses only the name and the credentials field as path; the bucket, prefix
			// and process flag are dropped.
			return switch (backendProtocol) {
				case S3 -> new S3ExternalStorageConfiguration(externalStorageBackendName,
						credentialsName,
						repositoryOrBucketName, uploadPathPrefix, useS3CredentialsProcess);
				case FILE_SYSTEM -> new FileSystemExternalStorageConfiguration(externalStorageBackendName,
						credentialsName);
			};
		}

	}

	/** Supported external storage backend protocols as DTO. */
	@ExportToTypeScript
	public enum EExternalStorageBackendProtocolDto {

		/**
		 * Takes its logo from the matching repository connector and is marked VISIBLE.
		 */
		S3(ERepositoryConnector.S3.getLogoUrl(), "S3",
				EExternalStorageBackendProtocolVisibility.VISIBLE),

		/**
		 * Takes its logo from the file-system repository connector and is marked HIDDEN.
		 */
		FILE_SYSTEM(ERepositoryConnector.FILE_SYSTEM.getLogoUrl(),
				"File System",
				EExternalStorageBackendProtocolVisibility.HIDDEN);

		private final String logoUrl;
		private final String displayName;
		private final EExternalStorageBackendProtocolVisibility visibility;

		@ExportToTypeScript
		public enum EExternalStorageBackendProtocolVisibility {

			VISIBLE, HIDDEN

		}

		EExternalStorageBackendProtocolDto(String logoUrl, String displayName,
		                                   EExternalStorageBackendProtocolVisibility visibility) {
			this.logoUrl = logoUrl;
			this.displayName = displayName;
			this.visibility = visibility;
		}

		public static EExternalStorageBackendProtocolDto fromInternalObject(
				IExternalStorageConfiguration configuration) {
			return switch (configuration) {
				case S3ExternalStorageConfiguration ignored -> S3;
				case FileSystemExternalStorageConfiguration ignored -> FILE_SYSTEM;
				default -> throw new MatchException(null, null);
			};
		}

	}

}

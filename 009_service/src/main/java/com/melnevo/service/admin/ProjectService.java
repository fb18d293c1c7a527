/*
 * Provides the REST API under api/projects for listing, reading, creating, editing and deleting
 * projects, backed by the global ProjectIndex and each project's own MetaIndex. Reads filter
 * projects by the caller's VIEW permission, and the legacy variants convert between current and
 * older JSON shapes by serializing and deserializing through the migration types. Creation runs
 * under a per-name lock: it validates, creates the project, makes the caller its admin and, if
 * asked, pauses the new project and schedules a job to copy data into it. Deletion first clears
 * optional role assignments, dashboards and child references, marks the project as deleting and
 * then either schedules a deletion job or, when forced and storage is missing, removes the index
 * entry at once.
 */
package com.melnevo.service.admin;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.PermissionLookup;
import com.melnevo.core.permissions.PermissionModifier;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.project.CopyProjectDataTrigger;
import com.melnevo.core.runtime.impl.project.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.configuration.AnalysisProfileValidationResult;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.migration.ProjectVersion44CodeScopeMigration;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;
import com.melnevo.index.user.UserRecentlyViewedProjectsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.project.ProjectServiceUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The project API for displaying and editing the project and its configuration.
 */
@Path("api/projects")

public class ProjectService extends ApiBase implements IProjectServiceApi {

	/**
	 * Injected per request and used to record project creation and deletion events, both against
	 * the maintenance project and, on creation, against the new project.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the system property that holds a regular expression of public IDs for which project
	 * creation is refused.
	 */
	private static final String PROJECT_CREATION_BLACKLIST_PROPERTY_NAME = "com.melnevo.project-creation-blacklist";

	/**
	 * Read once when the class loads, so changing the property later has no effect; it is null
	 * when the property is unset, which disables the check in createProject.
	 */
	private static final String PROJECT_BLACKLIST_REGEX = System.getProperty(PROJECT_CREATION_BLACKLIST_PROPERTY_NAME);

	/**
	 * Converts each visible project into the legacy shape by writing it to JSON, reading that JSON
	 * as a V89ProjectInfoMigrated and wrapping the result in a V89ProjectInfoUnmigrated.
	 */
	@Override
	public List<V89ProjectInfoUnmigrated> getAllProjectsLegacy(boolean includeDeleting,
																boolean includeReanalyzing) throws StorageException {
		List<ProjectInfo> allProjects = getAllProjects(includeDeleting, includeReanalyzing);
		List<String> projectsJson = CollectionUtils.map(allProjects, JsonUtils::serializeToJSON);
		try {
			List<V89ProjectInfoMigrated> migratedInfos =
					CollectionUtils.mapWithException(projectsJson, json -> JsonUtils.deserializeFromJson(json,
							V89ProjectInfoMigrated.class));
			return CollectionUtils.map(migratedInfos, V89ProjectInfoUnmigrated::new);
		} catch (JsonSerializationException e) {
			// JSON conversion failures surface to callers as StorageException, the only checked
			// exception this API declares.
			throw new StorageException(e);
		}
	}

	/**
	 * Returns every indexed project that passes the deleting and reanalyzing filters and for which
	 * the caller holds VIEW permission.
	 */
	@Override
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		PermissionLookup<EProjectPermission> permissionLookup = getPermissions().getProjectPermissionLookup();
		List<ProjectInfo> result = new ArrayList<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// A project that is both deleting and reanalyzing is skipped if either flag is
			// excluded.
			if ((!includeDeleting && projectInfo.isDeleting()) ||
				(!includeReanalyzing && projectInfo.isReanalyzing())) {
				continue;
			}

			// Permissions are looked up across all of the project's public IDs at once, given as
			// strings, so a grant under any alias counts toward the project.
			Set<EProjectPermission> permissions =
					permissionLookup.getPermissions(CollectionUtils.map(projectInfo.getPublicIds(), ProjectIdBase::toString));
			if (permissions.contains(EProjectPermission.VIEW)) {
				result.add(projectInfo);
			}
		}
		return result;
	}

	@Override
	public String[] getAllProjectAliasesOrIds(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		return CollectionUtils.toArray(getAllProjectIds(includeDeleting, includeReanalyzing), String.class);
	}

	/**
	 * Uses the permission layer's own visibility filter and maps each visible project to its
	 * primary public ID, so aliases do not appear in the result.
	 */
	@Override
	public List<String> getAllProjectIds(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		return CollectionUtils.map(ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects(includeDeleting,
				includeReanalyzing)), ProjectIdBase::toString);
	}

	@Override
	public ProjectInfo getProject(IProjectId projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		return projectIndex.tryResolveProject(projectId).orElse(null);
	}

	@Override
	public V89ProjectInfoUnmigrated getProjectLegacy(PublicProjectId projectId) throws StorageException {
		ProjectInfo project = getProject(projectId);
		try {
			return new V89ProjectInfoUnmigrated(JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(project),
					V89ProjectInfoMigrated.class));
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void deleteProject(IProjectId projectId, boolean forceDelete, boolean deleteAllAssignments,
							  boolean deleteAllDashboards, boolean deleteChildReferences) throws StorageException {

		ProjectInfo projectToDelete = getProject(projectId);
		// A project already being deleted or reanalyzed is rejected with 404 unless forceDelete is
		// set, which lets a stuck deletion be restarted.
		if (projectToDelete.isDeletingOrReanalyzing() && !forceDelete) {
			throw new NotFoundException("Cannot delete project " + projectId + " which is being deleted/reanalyzed!");
		}

		if (deleteAllAssignments) {
			deleteAllProjectRoleAssignments(projectToDelete);
		}

		if (deleteAllDashboards) {
			deleteProjectDashboards(projectToDelete);
		}

		if (deleteChildReferences) {
			deleteChildProjectReferences(projectToDelete.getInternalId());
		}

		// The deleting flag is written to the global index before the storage check or job
		// scheduling, so listings that exclude deleting projects hide it from this point on.
		projectToDelete.setDeleting(true);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		projectIndex.setProject(projectToDelete);
		resumeProjectIfPaused(projectToDelete.getInternalId(), projectIndex);
		// On a forced deletion with a missing project storage system, the project is removed from the index directly.
		// Otherwise, a deletion job is scheduled.
		if (forceDelete && !projectStorageSystemExists(projectId)) {
			// A missing project storage system under a forced delete means there is no project
			// data for a job to clean up, so only the index entry is removed and storage caches
			// are cleared.
			LOGGER.error("Project storage system for project " + projectId + " does not exist, which indicates a " +
						 "previous incomplete deletion. Please check previous errors. Project will be deleted " +
						 "completely now.");
			projectIndex.removeProject(projectToDelete.getInternalId());
			serviceInfo.getIndexLayer().getStorageCacheProvider().invalidateCaches();
		} else {
			scheduleProjectDeletionJob(projectId, projectToDelete);
		}

		// Logged after the index update or job scheduling completes; it is not reached if any
		// earlier step throws.
		criticalEventLogger.logCriticalEventMessage(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				"Project deletion event: " + projectId);
	}

	/**
	 * Clears the parent reference on every indexed project whose parent equals the given internal
	 * ID; projects with no parent or another parent are untouched.
	 */
	private void deleteChildProjectReferences(InternalProjectId projectId) throws StorageException {
		openGlobalIndex(ProjectIndex.class)
				.getAllProjectInfos()
				.stream()
				.filter(info -> info.getParentProjectId()
						.filter(parentId -> parentId.equals(projectId))
						.isPresent())
				.forEach(childInfo -> childInfo.setParentProjectId(null));
	}

	/**
	 * When the ID resolves to an internal ID, clears any pause on it through the scheduling
	 * filter; if it does not resolve, nothing happens.
	 */
	private void resumeProjectIfPaused(IProjectId projectId, ProjectIndex projectIndex) throws StorageException {
		// Resume project in case it was paused.
		Optional<InternalProjectId> internalProjectId = projectIndex.tryResolveToInternalId(projectId);
		if (internalProjectId.isPresent()) {
			ProjectSchedulingFilter.resumeProjectIfPaused(internalProjectId.get(), serviceInfo.getGlobalStorageSystem());
		}
	}

	/**
	 * The job runs against the project's internal and primary public ID with DeleteProjectTrigger,
	 * and the description records the ID the caller passed in.
	 */
	private void scheduleProjectDeletionJob(IProjectId projectId, ProjectInfo projectToDelete) throws StorageException {
		JobDescriptor deletionJob = new JobDescriptor(projectToDelete.getInternalId(),
				projectToDelete.getPrimaryPublicId(), DeleteProjectTrigger.class, null,
				"Deletion of project " + projectId + " by user.");
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), deletionJob);
	}

	/**
	 * Removes every role assignment tied to the project; creating the modifier may throw
	 * NotAuthorizedException if the caller lacks rights.
	 */
	private void deleteAllProjectRoleAssignments(ProjectInfo projectToDelete) throws StorageException,
			NotAuthorizedException {
		PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
		permissionModifier.removeAllProjectRoleAssignments(projectToDelete);
	}

	/**
	 * Existence is probed by opening the storage system, so any StorageException during the open,
	 * not only a missing one, is reported as false.
	 */
	private boolean projectStorageSystemExists(IProjectId projectId) {
		try {
			getProjectStorageSystem(projectId);
			return true;
		} catch (StorageException e) {
			return false;
		}
	}

	/**
	 * Delete all dashboards that exclusively reference the given project
	 */
	private void deleteProjectDashboards(ProjectInfo projectToDelete) throws StorageException {
		ProjectDashboardsMappingIndex dashboardsMappingIndex =
				openGlobalIndex(ProjectDashboardsMappingIndex.class);

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);

		// Every dashboard in the global index is examined, so the cost grows with the total number
		// of dashboards.
		List<DashboardDescriptor> allDashboards = dashboardIndex.getAllDashboards();

		// All of the project's public IDs are collected, so a dashboard that refers to the project
		// only by an alias still counts as referring to it.
		Set<PublicProjectId> projectIds = new HashSet<>(projectToDelete.getPublicIds());
		for (DashboardDescriptor dashboardDescriptor : allDashboards) {
			List<PublicProjectId> projectsReferencedInDashboard =
					new ArrayList<>(DashboardUtils.extractProjectIdsFromDashboard(dashboardDescriptor.getDescriptor()));
			if (isDashboardToDelete(projectsReferencedInDashboard, projectIds)) {
				DashboardUtils.removeDashboardFromIndexes(dashboardDescriptor.getId(), dashboardIndex,
						dashboardsMappingIndex);
			}
		}
	}

	/**
	 * A dashboard is deleted only if it references at least one project and all of its references
	 * are IDs of the deleted project. For example, with project IDs {a, a2}, references [a, a2]
	 * leave an empty difference and the dashboard is deleted, references [a, b] leave {b} and it
	 * is kept, and a dashboard with no references is kept.
	 */
	private static boolean isDashboardToDelete(List<PublicProjectId> projectsReferencedInDashboard,
											   Set<PublicProjectId> projectId) {
		Set<PublicProjectId> otherProjectsReferencedByDashboard =
				CollectionUtils.differenceSet(projectsReferencedInDashboard, projectId);
		return !projectsReferencedInDashboard.isEmpty() && otherProjectsReferencedByDashboard.isEmpty();
	}

	@Override
	public ProjectUpdateResult editProject(InternalProjectId projectId, ProjectInfo newProjectInfo) throws StorageException {

		ProjectInfo oldProjectInfo = getProject(projectId);
		// Only the internal ID is fixed; public IDs, including the primary one, may change here.
		if (!oldProjectInfo.getInternalId().equals(newProjectInfo.getInternalId())) {
			throw new BadRequestException("This may not change the project's ID.");
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		UnmodifiableList<PublicProjectId> newPublicIds = newProjectInfo.getPublicIds();
		// Validation runs before anything is written, so a rejected ID list leaves both the index
		// and the configuration unchanged.
		checkValidPublicIds(projectIndex, newProjectInfo.getInternalId(), newPublicIds);

		// The client-supplied timestamp is ignored, so an edit cannot alter when the project was
		// created.
		newProjectInfo.setCreationTimestamp(oldProjectInfo.getCreationTimestamp());
		projectIndex.setProject(newProjectInfo);

		// Project admin rights are tied to the primary public ID, so when it changes the current
		// user is moved from the old info to the new info to keep admin access.
		if (!oldProjectInfo.getPrimaryPublicId().equals(newProjectInfo.getPrimaryPublicId())) {
			// if the primary ID of the project was changed, we need to adjust permissions
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			permissionModifier.removeCurrentUserAsProjectAdmin(oldProjectInfo);
			permissionModifier.makeCurrentUserProjectAdmin(newProjectInfo);
		}

		updateProjectConfiguration(newProjectInfo);
		return new ProjectUpdateResult("success", true);
	}

	@Override
	public ProjectUpdateResult editProjectLegacy(PublicProjectId projectId, V89ProjectInfoUnmigrated newProjectInfo) throws StorageException {
		// Resolves the public ID to the internal one and converts the legacy body before handing
		// both to editProject.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		return editProject(projectIndex.resolveToInternalId(projectId), migrateProjectInfoToMelnevo71(newProjectInfo));
	}

	@Override
	public Response createProject(ProjectConfiguration projectConfiguration, PublicProjectId projectToCopyDataFrom,
								  boolean skipProjectValidation) throws StorageException {
		// String.matches needs the whole ID to match the trimmed, lower-cased pattern; for example
		// the pattern test.* blocks test-1 but not mytest, and a pattern with capital letters can
		// only match lower-case text.
		if (!StringUtils.isEmpty(PROJECT_BLACKLIST_REGEX)
				&& projectConfiguration.getPublicIds().stream().anyMatch(id -> id.toString().matches(PROJECT_BLACKLIST_REGEX.trim().toLowerCase()))) {
			// A refusal is returned as status 304 with a reason phrase instead of an exception, so
			// nothing is created and no creation event is logged.
			return Response.status(304, "Project creation rejected due to configuration settings").build();
		}
		// The default is set before validation, so projects created without a branching section
		// are validated with the default.
		if (projectConfiguration.getBranchingConfiguration() == null) {
			projectConfiguration.setDefaultBranchingConfiguration();
		}
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);
		// The creator runs under the requesting user's name and is tagged as project creation for
		// configuration initialization.
		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(), getUser().getUsername(),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		Response projectCreateResult = getProjectCreateResult(projectConfiguration, projectCreator,
				projectIndex, projectToCopyDataFrom, skipProjectValidation);
		// The creation event is recorded twice: once against the maintenance project with the
		// primary public ID, and once against the new project's own internal ID.
		criticalEventLogger.logCriticalEventMessage(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				"Project creation event: " + projectConfiguration.getPrimaryPublicId());
		criticalEventLogger.logCriticalEventMessage(projectConfiguration.getInternalId(),
				"Project creation event");
		return projectCreateResult;
	}

	@Override
	public Response createProjectLegacyMelnevo71To98(ProjectConfiguration71To98 projectConfiguration,
													   PublicProjectId projectToCopyDataFrom,
													   boolean skipProjectValidation) throws StorageException {
		return createProject(migrateProjectConfigToMelnevo99(projectConfiguration), projectToCopyDataFrom, skipProjectValidation);
	}

	@Override
	public Response createProjectLegacy56To70(V89ProjectConfigurationUnmigrated projectConfiguration,
											  PublicProjectId projectToCopyDataFrom,
											  boolean skipProjectValidation) throws StorageException {
		return createProjectLegacyMelnevo71To98(migrateProjectConfigToMelnevo71(projectConfiguration),
				projectToCopyDataFrom, skipProjectValidation);
	}

	@Override
	public void registerProjectViewedByUser() throws StorageException {
		UserRecentlyViewedProjectsIndex userLastViewedBranchesIndex =
				openGlobalIndex(UserRecentlyViewedProjectsIndex.class);
		userLastViewedBranchesIndex.registerProjectViewed(getUser().getUsername(), serviceInfo.getPrimaryPublicId());
	}

	/**
	 * Wraps the legacy configuration in V89ProjectConfigurationMigrated and reads its JSON back as
	 * a ProjectConfiguration71To98.
	 */
	private static @NonNull
	ProjectConfiguration71To98 migrateProjectConfigToMelnevo71(V89ProjectConfigurationUnmigrated projectConfiguration) throws StorageException {
		try {
			return JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(new V89ProjectConfigurationMigrated(projectConfiguration)),
					ProjectConfiguration71To98.class);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Needs the global project index because V89ProjectInfoMigrated is built with it, then reads
	 * the result back as a current ProjectInfo.
	 */
	private @NonNull
	ProjectInfo migrateProjectInfoToMelnevo71(V89ProjectInfoUnmigrated projectInfo) throws StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		try {
			return JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(new V89ProjectInfoMigrated(projectInfo,
					projectIndex)), ProjectInfo.class);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * The code scope migration works on the raw JSON text, so the configuration is serialized
	 * first and deserialized into the current type afterwards.
	 */
	private static @NonNull
	ProjectConfiguration migrateProjectConfigToMelnevo99(ProjectConfiguration71To98 projectConfiguration) throws StorageException {
		try {
			String projectConfigurationJson = JsonUtils.serializeToJSON(projectConfiguration);
			String migratedProjectConfigurationJson = ProjectVersion44CodeScopeMigration.migrate(projectConfigurationJson);
			return JsonUtils.deserializeFromJson(migratedProjectConfigurationJson, ProjectConfiguration.class);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Performs validation, creation, admin assignment and the optional data copy under one lock,
	 * so two concurrent requests for the same project name run one after the other.
	 */
	private Response getProjectCreateResult(ProjectConfiguration projectConfiguration,
											ProjectCreator projectCreator,
											ProjectIndex projectIndex,
											PublicProjectId projectToCopyDataFrom,
											boolean skipProjectValidation) throws BadRequestException,
			StorageException {
		// The lock is keyed by configuration name, so different names do not block each other,
		// while one name reused under different IDs is still serialized.
		Lock lock = serviceInfo.getLockProvider().obtainLock("getProjectCreateResultLock-" + projectConfiguration.getName());
		boolean copyDataFromExistingProject;
		try {
			// The lock is taken inside the try, so the finally clause always unlocks.
			lock.lock();
			if (!skipProjectValidation) {
				// The last argument tells validation whether an external storage backend is
				// configured.
				projectConfiguration.validate(getIndexLayer(), getUser().getUsername(),
						projectConfiguration.getExternalStorageBackend() != null);
			}

			// Any non-null source ID turns on copying; whether the source exists is checked later
			// in copyDataFromProject.
			copyDataFromExistingProject = projectToCopyDataFrom != null;

			// The second and fourth flags follow skipProjectValidation, and the third is turned
			// off when data will be copied from another project.
			projectCreator.createProject(projectConfiguration, !skipProjectValidation, !copyDataFromExistingProject,
					!skipProjectValidation);

			// The project is read back by internal ID without public ID resolution; if creation
			// left no entry, orElseThrow throws NoSuchElementException, which is not mapped to
			// 400.
			ProjectInfo projectInfo =
					openGlobalIndex(ProjectIndex.class).getProjectWithoutPublicIdResolution(projectConfiguration.getInternalId()).orElseThrow();
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			permissionModifier.makeCurrentUserProjectAdmin(projectInfo);

			if (copyDataFromExistingProject) {
				copyDataFromProject(projectToCopyDataFrom, projectConfiguration.getInternalId(), projectIndex);
			}

			// Answers 201 Created with a Location of api/projects followed by the internal ID, not
			// a public ID.
			return Response.created(URI.create("api/projects/" + projectConfiguration.getInternalId())).build();
		} catch (TriggerCompilationException e) {
			LOGGER.error("Error during project creation.", e);
			// Trigger compilation errors become 400 responses whose body is the exception message.
			throw new BadRequestException(e.getMessage(),
					Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build());
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error during project creation.", e);
			Response response = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
			// When the error carries code scope violations, the plain message body is replaced
			// with a structured validation result built from the exception.
			if (e.getCodeScopeViolations() != null) {
				response = Response.status(Response.Status.BAD_REQUEST).entity(AnalysisProfileValidationResult.from(e)).build();
			}

			throw new BadRequestException(e.getMessage(), response);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Copies all of the data from one project to another.
	 *
	 * @param fromProjectId Identifies the source project
	 * @param newProjectId  Identifies the target project
	 * @param projectIndex  Reference to the global project index
	 */
	private void copyDataFromProject(PublicProjectId fromProjectId, InternalProjectId newProjectId,
									 ProjectIndex projectIndex)
			throws StorageException, BadRequestException {

		// The source is resolved by public ID, and the new project is fetched by internal ID
		// because it was just created.
		ProjectInfo oldProject = projectIndex.resolveProject(fromProjectId);
		ProjectInfo newProject = projectIndex.getProjectWithoutPublicIdResolution(newProjectId).orElseThrow();
		// The copying flag is stored in the index before pausing, so the project reads as copying
		// from here on.
		newProject.setCopyingData(true);
		projectIndex.setProject(newProject);
		// Pause the new project, so we do not run analyses on data that has not yet finished copying
		pauseProject(newProject.getInternalId());

		/*
		 * Reload the new project in the job store, so that we can schedule the CopyProjectDataJob on it, even before
		 * the next periodic job store reload would have kicked in to pick up the new project
		 */
		ISchedulerCommunicator.getInstance().sendReloadCommand(serviceInfo.getIndexLayer().getMessageBroker(),
				newProjectId);

		// The job is scheduled on the source project and gets the target's internal ID as its
		// argument, so CopyProjectDataTrigger runs in the context of the source project.
		JobDescriptor copyDataJob = new JobDescriptor(oldProject.getInternalId(),
				oldProject.getPrimaryPublicId(), CopyProjectDataTrigger.class, null,
				newProject.getInternalId().toString(),
				"Copy project data from " + oldProject.getPrimaryPublicId() + " to " + newProject.getPrimaryPublicId());
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), copyDataJob);
	}

	/**
	 * Pauses scheduling of the given project through the scheduling filter on the global storage
	 * system.
	 */
	private void pauseProject(InternalProjectId newProject) throws StorageException {
		ProjectSchedulingFilter.pauseProject(newProject, serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Updates a project's public name (modified from the UI). We store the project name and the public IDs in two
	 * separate places: The ProjectInfo and the ProjectConfiguration. This copies the public name and the public IDs
	 * from the ProjectInfo to the ProjectConfiguration, so both are updated.
	 */
	private void updateProjectConfiguration(ProjectInfo projectInfo) throws StorageException {
		// Reads the ProjectConfiguration stored in this project's MetaIndex, overwrites only its
		// name and public IDs, and writes it back; all other settings are kept.
		ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectInfo);
		MetaIndex projectMetaIndex =
				(MetaIndex) projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		ProjectConfiguration projectConfiguration =
				projectMetaIndex.getValue(ProjectConfiguration.class);

		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setPublicIds(projectInfo.getPublicIds());

		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/**
	 * Rejects an empty ID list, any ID failing PublicProjectId.isValidId, and any ID already used
	 * by another project that is not being deleted.
	 */
	private static void checkValidPublicIds(ProjectIndex projectIndex, InternalProjectId internalProjectId,
											List<PublicProjectId> publicProjectIds) throws StorageException {
		if (publicProjectIds.isEmpty()) {
			throw new BadRequestException("At least one project ID must be provided.");
		}

		for (PublicProjectId publicProjectId : publicProjectIds) {
			if (!PublicProjectId.isValidId(publicProjectId)) {
				throw new BadRequestException("The ID " + publicProjectId + " contains " +
						"invalid characters! Allowed characters are -_.a-zA-Z0-9");
			}
		}

		// check if public project ID is available
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// allow to keep the same IDs we had before
			HashSet<PublicProjectId> publicIdIntersectionSet =
					CollectionUtils.intersectionSet(publicProjectIds, projectInfo.getPublicIds());

			// A clash is ignored for the project being edited and for projects marked deleting.
			// For example, if project X is edited to IDs [a, b] while another live project holds
			// [b, c], the error names [b].
			if (!projectInfo.isDeleting() && !projectInfo.getInternalId().equals(internalProjectId) &&
					!publicIdIntersectionSet.isEmpty()) {
				throw new BadRequestException(
						("One or more projects of the same name(s) %s already exist. You need to rename or " +
								"remove said projects, before adding this one.").formatted(publicIdIntersectionSet));
			}
		}
	}
}

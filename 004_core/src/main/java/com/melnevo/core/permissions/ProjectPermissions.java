package com.melnevo.core.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.ProjectRole;

import jakarta.ws.rs.ForbiddenException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Information about the permissions of a set of projects.
 */
/* package */ class ProjectPermissions {

	/**
	 * Set of permissions for every project. (this allow multiple roles per project)
	 */
	private final Set<EProjectPermission> globalProjectPermissions = new HashSet<>();

	/**
	 * The <i>local</i> project permissions, defined per projectId. This is a set,
	 * as multiple roles can be granted for the same project.
	 */
	private final Map<IProjectId, Set<EProjectPermission>> projectPermissionsByProject = new HashMap<>();

	/** Aggregates the given global project role into this instance. */
	public void addGlobalProjectPermissions(ProjectRole role) {
		// Permissions are unioned, so several global roles add up and none removes another.
		globalProjectPermissions.addAll(role.getPermissions());
	}

	/** Returns the global project permissions */
	public Set<EProjectPermission> getGlobalEProjectPermissions() {
		return CollectionUtils.asUnmodifiable(globalProjectPermissions);
	}

	/** Returns the local project permissions */
	public Map<IProjectId, Set<EProjectPermission>> getProjectPermissionsByProject() {
		return CollectionUtils.asUnmodifiable(projectPermissionsByProject);
	}

	/** Aggregates the given project role into this instance. */
	public void addProjectPermission(IProjectId projectId, ProjectRole role) {
		// Sets are keyed by the exact id object passed, so internal and public ids of one project
		// get separate entries.
		Set<EProjectPermission> permissions = projectPermissionsByProject.computeIfAbsent(projectId,
				key -> new HashSet<>());
		permissions.addAll(role.getPermissions());
	}

	/**
	 * Returns the set of {@link EProjectPermission} that are assigned for the given
	 * project
	 */
	private Set<EProjectPermission> getProjectPermissions(IProjectId projectId) {
		Set<EProjectPermission> result = new HashSet<>();
		result.addAll(globalProjectPermissions);
		// A project without local entries still gets the global permissions.
		result.addAll(Optional.ofNullable(projectPermissionsByProject.get(projectId))
				.orElse(CollectionUtils.emptySet()));
		return result;
	}

	/**
	 * Checks whether the given project has the given permission. This includes the
	 * global project permissions.
	 */
	private boolean hasProjectPermission(IProjectId projectId, EProjectPermission permission) {
		return getProjectPermissions(projectId).contains(permission);
	}

	/**
	 * Creates a {@link PermissionLookup} with the <i>aggregated</i> project
	 * permissions.
	 */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		Map<String, Set<EProjectPermission>> projectPermissionsByProjectAsStrings = new HashMap<>();
		// Keys are converted to strings, so two ids with equal toString output merge, with the
		// later one overwriting the earlier.
		projectPermissionsByProject.forEach(
				(projectId, projectPermissions) -> projectPermissionsByProjectAsStrings.put(projectId.toString(),
						projectPermissions));
		return new PermissionLookup<>(globalProjectPermissions, projectPermissionsByProjectAsStrings);
	}

	/**
	 * Checks if the execution context has the given permission on <i>any</i>
	 * project, or globally.
	 */
	public boolean hasAnyProjectPermission(EProjectPermission projectPermission) {
		// Used for checks like showing a feature when the permission is held on at least one
		// project.
		return globalProjectPermissions.contains(projectPermission)
				|| projectPermissionsByProject.values().stream()
						.anyMatch(projectPermissions -> projectPermissions.contains(projectPermission));
	}

	/**
	 * Checks, if the execution context has this {@link EProjectPermission} for the
	 * given project. This also returns true, if the context has the
	 * {@link EProjectPermission} globally.
	 * 
	 * @param projectPermission
	 *            the permission to check
	 * @param projectIndex
	 *            the index used to resolve the project
	 * @param projectId
	 *            the project to check; if it can't be resolved, false is returned
	 * @return true or false
	 */
	public boolean hasProjectPermission(ProjectIndex projectIndex, IProjectId projectId,
			EProjectPermission projectPermission) throws StorageException {
		// A null id is reported as a StorageException rather than returning false.
		if (projectId == null) {
			throw new StorageException("Can't test project permissions without project.");
		}

		Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
		// An unknown project yields false, never an exception, so checkProjectPermission reports
		// it as forbidden.
		if (projectInfo.isEmpty()) {
			return false;
		}

		// Permissions may be stored under the internal id or any public id, so all are tried.
		return hasProjectPermission(projectInfo.get().getInternalId(), projectPermission) || projectInfo
				.get().getPublicIds().stream()
				.anyMatch(id -> hasProjectPermission(id, projectPermission));
	}

	/**
	 * Checks, if the execution context has this {@link EProjectPermission} for the
	 * given project. If this permission is not granted, a {@link ForbiddenException}
	 * is thrown.
	 */
	public void checkProjectPermission(ProjectIndex projectIndex, IProjectId projectId,
			EProjectPermission projectPermission) throws StorageException, ForbiddenException {
		if (!hasProjectPermission(projectIndex, projectId, projectPermission)) {
			String message = "User doesn't have permission '" + projectPermission.readableName + "' on project "
					+ projectId
					+ ".";
			// The failed check is audit-logged before the exception is thrown.
			AuditLogs.failedProjectPermissionCheck(projectPermission, message);
			throw new ForbiddenException(message);
		}
	}

	/**
	 * Returns all projects the current user can see, optionally including deleting
	 * and reanalyzing ones.
	 */
	public List<ProjectInfo> getVisibleProjects(ProjectIndex projectIndex, boolean includeDeleting,
			boolean includeReanalyzing) throws StorageException {
		// Results are sorted by primary public id, so the order is deterministic.
		return getAllProjectInfos(projectIndex, includeDeleting, includeReanalyzing).stream()
				.filter(this::isProjectVisible)
				.sorted(Comparator
						.comparing(ProjectInfo::getPrimaryPublicId))
				.collect(Collectors.toList());
	}

	/**
	 * Returns all project IDs that can be seen by the current user.
	 */
	public List<IProjectId> getVisibleProjectIds() {
		List<IProjectId> visibleProjectIds = new ArrayList<>();

		// Only local permissions are looked at; a global VIEW permission does not add projects to
		// this list.
		projectPermissionsByProject.forEach((projectId, permissions) -> {
			if (permissions.contains(EProjectPermission.VIEW)) {
				visibleProjectIds.add(projectId);
			}
		});

		return visibleProjectIds;
	}

	/**
	 * Global permissions count here, so a global VIEW makes every project visible.
	 */
	private boolean isProjectVisible(ProjectInfo project) {
		return project.getPublicIds().stream()
				.map(this::getProjectPermissions)
				.anyMatch(permissions -> permissions.contains(EProjectPermission.VIEW));
	}

	/**
	 * Returns all project infos that shall be included when handling public
	 * requests. By default, this is all existing projects that don't have the flags
	 * set. This can be overridden using the two flags meaning that the respective
	 * type of project shall be included.
	 */
	private static Set<ProjectInfo> getAllProjectInfos(ProjectIndex projectIndex,
			boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		// Deleting and reanalyzing projects are excluded unless their flag is set; both flags
		// false keeps only normal projects.
		return CollectionUtils.filterToSet(projectIndex.getAllProjectInfos(),
				project -> (includeDeleting || !project.isDeleting())
						&& (includeReanalyzing || !project.isReanalyzing()));
	}

}

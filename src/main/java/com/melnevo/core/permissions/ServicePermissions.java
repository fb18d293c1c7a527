package com.melnevo.core.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EConfigurationFeature;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

import jakarta.ws.rs.ForbiddenException;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The permissions of the user of one request (or of one user a background task acts for), optionally bound to the
 * project the request is about. All checks delegate to the resolved {@link UserPermissions}; failed checks throw a
 * {@link ForbiddenException}.
 */
public class ServicePermissions {

	/** The resolved permissions of the user. */
	private final UserPermissions userPermissions;

	/** The project the permissions are bound to, or <code>null</code> if not bound to a project. */
	private final @Nullable IProjectId projectId;

	/** The index used to resolve projects. */
	private final ProjectIndex projectIndex;

	/** The index that permission changes are written to. */
	private final PermissionIndex permissionIndex;

	/**
	 * Constructor.
	 *
	 * @param projectId
	 *            the project of the request, used by the checks that take no project; may be <code>null</code>
	 */
	public ServicePermissions(UserPermissions userPermissions, @Nullable IProjectId projectId,
			ProjectIndex projectIndex, PermissionIndex permissionIndex) {
		this.userPermissions = userPermissions;
		this.projectId = projectId;
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Creates a {@link PermissionModifier} that changes permissions on behalf of this user. */
	public PermissionModifier createPermissionModifier() {
		return new PermissionModifier(projectIndex, permissionIndex, userPermissions);
	}

	/** Creates a summary of all permissions of the user. */
	public PermissionSummary createPermissionSummary() {
		return userPermissions.createPermissionSummary();
	}

	/** Returns all projects the user may view, excluding deleting and reanalyzing ones. */
	public List<ProjectInfo> getVisibleProjects() throws StorageException {
		return getVisibleProjects(false, false);
	}

	/** Returns all projects the user may view, optionally including deleting and reanalyzing ones. */
	public List<ProjectInfo> getVisibleProjects(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		return userPermissions.getProjectPermissions().getVisibleProjects(projectIndex, includeDeleting,
				includeReanalyzing);
	}

	/** Returns the lookup of the user's aggregated project permissions. */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return userPermissions.getProjectPermissions().getProjectPermissionLookup();
	}

	/** Returns the lookup of the user's basic permissions in the given scope. */
	public PermissionLookup<EBasicPermission> getPermissionLookup(EBasicPermissionScope permissionScope) {
		return userPermissions.getBasicPermissions().getBasicPermissionLookup(permissionScope);
	}

	/** Returns whether the user has the given global permission. */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		return userPermissions.hasGlobalPermission(globalPermission);
	}

	/** Checks that the user has the given global permission. */
	public void checkGlobalPermission(EGlobalPermission globalPermission) throws ForbiddenException {
		userPermissions.checkGlobalPermission(globalPermission);
	}

	/** Checks that the user may access the administrative services. */
	public void checkAccessAdministrativeServices() throws ForbiddenException {
		checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Returns whether the user may view the system status. */
	public boolean mayViewSystemStatus() {
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/** Returns whether the user may access the project configuration. */
	public boolean mayConfigureProjects() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
	}

	/** Returns whether the user has the given basic permission on the given instance of the scope. */
	public boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission basicPermission) {
		return userPermissions.getBasicPermissions().hasBasicPermission(permissionScope, instanceId, basicPermission);
	}

	/** Checks that the user has the given basic permission on the given instance of the scope. */
	public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission basicPermission) throws ForbiddenException {
		userPermissions.getBasicPermissions().checkBasicPermission(permissionScope, instanceId, basicPermission);
	}

	/** Checks that the user has the given basic permission on all given instances of the scope. */
	public void checkBasicPermissionForAll(EBasicPermissionScope permissionScope, Collection<String> instanceIds,
			EBasicPermission basicPermission) throws ForbiddenException {
		userPermissions.getBasicPermissions().checkBasicPermissionForAll(permissionScope, instanceIds,
				basicPermission);
	}

	/** Returns whether the given project exists. */
	public boolean checkForExistingProject(IProjectId projectId) throws StorageException {
		return projectIndex.tryResolveProject(projectId).isPresent();
	}

	/**
	 * Returns whether the user has the given permission on the given project. An unknown project yields
	 * <code>false</code>.
	 */
	public boolean userHasProjectPermission(IProjectId projectId, EProjectPermission projectPermission)
			throws StorageException {
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex, projectId,
				projectPermission);
	}

	/** Returns whether the user has the given permission on the project these permissions are bound to. */
	public boolean userHasProjectPermission(EProjectPermission projectPermission) throws StorageException {
		return userHasProjectPermission(projectId, projectPermission);
	}

	/** Checks that the user has the given permission on the given project. */
	public void checkProjectPermission(IProjectId projectId, EProjectPermission projectPermission)
			throws StorageException, ForbiddenException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, projectId, projectPermission);
	}

	/** Returns whether the user may read (view) the given project. */
	public boolean mayReadProject(IProjectId projectId) throws StorageException {
		return userHasProjectPermission(projectId, EProjectPermission.VIEW);
	}

	/** Checks that the user may read (view) the given project. */
	public void checkReadInProject(IProjectId projectId) throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.VIEW);
	}

	/** Checks that the user may read (view) all given projects. */
	public void checkReadInProjects(Collection<? extends IProjectId> projectIds)
			throws StorageException, ForbiddenException {
		for (IProjectId id : projectIds) {
			checkReadInProject(id);
		}
	}

	/** Checks that the user may trigger the commit hook for the given project. */
	public void checkCommitHook(IProjectId projectId) throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	/** Checks that the user may mark red findings of the project these permissions are bound to. */
	public void checkEditRedBlacklistFindings() throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.EXCLUDE_RED_FINDINGS);
	}

	/** Checks that the user may mark yellow findings of the project these permissions are bound to. */
	public void checkEditYellowBlacklistFindings() throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
	}

	/** Checks that the user may create backups of global data. */
	public void checkBackupAccess() throws ForbiddenException {
		checkGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Checks that the user may create a backup with the given content: global data needs the global backup
	 * permission, each project the permission to back up its data.
	 */
	public void checkBackupPermissions(boolean includeGlobalData, Collection<? extends IProjectId> projectIds)
			throws StorageException, ForbiddenException {
		if (includeGlobalData) {
			checkBackupAccess();
		}
		for (IProjectId id : projectIds) {
			checkProjectPermission(id, EProjectPermission.BACKUP_DATA);
		}
	}
}

package com.melnevo.core.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Modifies permissions of the current user
 */
public class PermissionModifier {

	private final PermissionIndex permissionIndex;
	private final ProjectIndex projectIndex;
	private final UserPermissions userPermissions;

	public PermissionModifier(ProjectIndex projectIndex, PermissionIndex permissionIndex,
			UserPermissions userPermissions) {
		this.permissionIndex = permissionIndex;
		this.userPermissions = userPermissions;
		this.projectIndex = projectIndex;
	}

	/**
	 * Makes the current user the owner of the given scoped resource. This requires
	 * appropriate permissions.
	 */
	public void makeCurrentUserOwner(EBasicPermissionScope permissionScope, String instanceId)
			throws StorageException {
		// Scopes without a create permission need no global check; any logged-in user can then
		// become owner of a new instance.
		if (permissionScope.createPermission != null) {
			userPermissions.checkGlobalPermission(permissionScope.createPermission);
		}
		// The permission check runs first, so a user lacking the create permission is rejected
		// before any ownership is written.
		permissionIndex.makeOwner(userPermissions.getLoggedInUserChecked(), permissionScope, instanceId);
	}

	/**
	 * Makes the current user the admin of the given project. This requires
	 * appropriate permissions.
	 */
	public void makeCurrentUserProjectAdmin(ProjectInfo projectInfo) throws StorageException {
		// Only users allowed to create projects may grant themselves admin of one, which keeps
		// this path from escalating rights on existing projects.
		userPermissions.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		makeUserProjectAdmin(userPermissions.getLoggedInUserChecked(), projectInfo);
	}

	/**
	 * Removes the project admin role from the currently logged in user
	 */
	public void removeCurrentUserAsProjectAdmin(ProjectInfo projectInfo) throws StorageException {
		// No permission check is made here; the call only touches the logged-in user's own admin
		// role.
		permissionIndex.removeProjectAdmin(userPermissions.getLoggedInUserChecked(), projectInfo);
	}

	private void makeUserProjectAdmin(ISubject subject, ProjectInfo projectInfo)
			throws StorageException {
		permissionIndex.makeProjectAdmin(subject, projectInfo);
	}

	/**
	 * Assigns or revokes global roles for multiple subjects at once.
	 */
	public void changeGlobalRoleAssignments(RoleChange change) throws StorageException {
		// An empty change skips both the permission check and the index write, so a no-op request
		// succeeds even without EDIT_GLOBAL_ROLES.
		if (change.hasChange()) {
			userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
			permissionIndex.changeGlobalRoleAssignments(change);
		}
	}

	/**
	 * Assigns or revokes the <i>local</i> role for the given project for multiple
	 * subjects at once.
	 */
	public void changeProjectRoleAssignments(IProjectId projectId, RoleChange change)
			throws StorageException {
		// Unlike the global variant, this checks the project-local EDIT_ROLES permission, which
		// also passes when the user holds it globally.
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, projectId,
				EProjectPermission.EDIT_ROLES);
		permissionIndex.changeProjectRoleAssignments(projectId, change);
	}

	/**
	 * Assigns the or revokes the <i>global</i> role for the given project for
	 * multiple subjects at once.
	 */
	public void changeProjectRoleAssignments(RoleChange change) throws StorageException {
		// Changing the global project role needs the global EDIT_ROLES permission, not the
		// project-local one.
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.changeGlobalProjectRoleAssignments(change);
	}

	/**
	 * Assigns or revokes the <i>local</i> role for the given scoped resource for
	 * the given subject.
	 */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, String instanceId,
			RoleChange change) throws StorageException {
		userPermissions.getBasicPermissions().checkBasicPermission(permissionScope, instanceId,
				EBasicPermission.EDIT_ROLES);
		permissionIndex.changeBasicRoleAssignments(permissionScope, instanceId, change);
	}

	/**
	 * Assigns or revokes the <i>global</i> role for the given scoped resource for
	 * the given subject.
	 */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, RoleChange change)
			throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeGlobalBasicRoleAssignments(permissionScope, change);
	}

	/**
	 * Removes all local roles for the given basic role aggregation.
	 */
	public void removeBasicRoleInstanceAssignments(EBasicPermissionScope permissionScope,
			String instanceId) throws StorageException {
		// Only local assignments are collected, because global ones show up per instance but are
		// changed through the global variant.
		Set<RoleAssignment> removedRoles = new HashSet<>();
		// remove only the local assignments
		Set<RoleAssignmentWithGlobalInfo> roles = permissionIndex
				.getBasicRoles(permissionScope, instanceId);
		roles.forEach(role -> {
			if (!role.isGlobal) {
				removedRoles.add(role);
			}
		});
		// This goes through the checked overload, so the caller needs EDIT_ROLES on the instance;
		// an instance with no local roles yields an empty removal.
		changeBasicRoleAssignments(permissionScope, instanceId,
				new RoleChange(Collections.emptySet(), removedRoles));
	}

	public void setGlobalRole(GlobalRole globalRole, String oldGlobalRoleName)
			throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		// The old name is passed so the index can rename the role in place.
		permissionIndex.setGlobalRole(oldGlobalRoleName, globalRole);
	}

	public void setProjectRole(ProjectRole projectRole, String oldProjectRoleName)
			throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.setProjectRole(oldProjectRoleName, projectRole);
	}

	public void removeGlobalRole(String globalRoleName) throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeGlobalRole(globalRoleName);
	}

	public void removeProjectRole(String projectRoleName) throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeProjectRole(projectRoleName);
	}

	public void removeAllProjectRoleAssignments(ProjectInfo project) throws StorageException {
		PublicProjectId primaryId = project.getPrimaryPublicId();
		// Permission is checked once, against the primary id only; the loop below then clears
		// every public id of the project.
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, primaryId,
				EProjectPermission.EDIT_ROLES);

		for (IProjectId projectId : project.getPublicIds()) {
			Set<RoleAssignmentWithGlobalInfo> roles = permissionIndex
					.getProjectRoles(projectId);
			// Global assignments are left untouched; only roles granted for this specific project
			// id are revoked.
			Set<RoleAssignment> removedRoles = new HashSet<>();
			for (RoleAssignmentWithGlobalInfo projectRole : roles) {
				if (!projectRole.isGlobal) {
					removedRoles.add(projectRole);
				}
			}
			RoleChange change = new RoleChange(CollectionUtils.emptySet(), removedRoles);
			// The index is called directly, so the permission check above is the only one for all
			// public ids.
			permissionIndex.changeProjectRoleAssignments(projectId, change);
		}
	}

}

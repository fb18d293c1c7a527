package com.melnevo.core.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Utility methods for permission checking and modification.
 */
public class PermissionUtils {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The description for the scope parameter in service calls */
	public static final String SCOPE_PARAMETER_DESCRIPTION = "Determines the basic permission scope for the instances. "
			+ "Represented by the enum values of EBasicPermissionScope.";

	/**
	 * Assigns global admin permission to the given subject in the given index.
	 */
	public static void assignAdminPermissions(ISubject subject,
			PermissionIndex permissionIndex) throws StorageException {
		// Besides instance admin, the subject gets the project admin role globally and owner on
		// every basic scope, so it can act on all existing and future resources.
		permissionIndex.makeInstanceAdmin(subject);
		permissionIndex.assignGlobalProjectRole(subject,
				DefaultProjectRoles.PROJECT_ADMIN.getReadableName());
		// Iterates every scope, so a newly added scope is covered automatically.
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			permissionIndex.assignGlobalBasicRole(subject,
					EBasicRole.OWNER.getReadableName(), permissionScope);
		}
	}

	/**
	 * Adds the default global and project roles to the given index.
	 */
	public static void createDefaultRoles(PermissionIndex permissionIndex)
			throws StorageException {
		// Only the changeable default roles are written here.
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			permissionIndex.setGlobalRole(role);
		}
		for (ProjectRole role : DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			permissionIndex.setProjectRole(role);
		}
	}

	/**
	 * Creates a role change for granting to a specific role name for the given
	 * subject
	 */
	public static void assignGlobalRole(PermissionIndex permissionIndex, ISubject subject,
			GlobalRole globalRole) throws StorageException {
		permissionIndex.changeGlobalRoleAssignments(new RoleChange(subject, globalRole.getReadableName()));
	}

	/**
	 * Grants the given project role to the given subject globally, i.e. for all projects.
	 */
	public static void assignProjectRole(PermissionIndex permissionIndex, ISubject subject,
			ProjectRole projectRole) throws StorageException {
		permissionIndex.assignGlobalProjectRole(subject, projectRole.getReadableName());
	}

	/**
	 * Validates, whether the given subject type and id exist.
	 */
	public static void validateSubjectTypeAndId(ESubjectType subjectType, String subjectId,
			SupplierWithException<UserIndex, StorageException> userIndexFactory,
			SupplierWithException<UserGroupIndex, StorageException> groupIndexFactory,
			SupplierWithException<ProjectIndex, StorageException> projectIndexFactory)
			throws StorageException {
		// Each factory is invoked lazily, so only the index needed for the subject type is opened.
		switch (subjectType) {
		case USER:
			if (userIndexFactory.get().getUser(subjectId) == null) {
				throw new BadRequestException("User " + subjectId + " doesn't exist.");
			}
			break;
		case GROUP:
			if (groupIndexFactory.get().getUserGroup(subjectId) == null) {
				throw new BadRequestException("Group " + subjectId + " doesn't exist.");
			}
			break;
		case PROJECT:
			// The project id may be any of the project's ids; resolution maps it to the project.
			if (projectIndexFactory.get().resolveProject(IProjectId.getInstance(subjectId)) == null) {
				throw new BadRequestException("Project " + subjectId + " doesn't exist.");
			}
			break;
		default:
			// Reaching this means a new ESubjectType constant was added without a case here.
			CCSMAssert.fail("Unknown subject type " + subjectType);
		}
	}

	/**
	 * Checks, whether the current user has permissions for viewing and reading a
	 * target subject. The type of permissions required depend on the target
	 * subject.
	 */
	public static void checkViewOrReadPermissionScopeForTargetSubject(
			ServicePermissions permissions,
			ESubjectType subjectType, String subjectId) throws StorageException {
		switch (subjectType) {
		case USER:
			// Users and groups need basic VIEW on the matching scope, while projects need read
			// access instead.
			permissions.checkBasicPermission(EBasicPermissionScope.USERS,
					subjectId, EBasicPermission.VIEW);
			break;
		case GROUP:
			permissions.checkBasicPermission(EBasicPermissionScope.GROUPS,
					subjectId, EBasicPermission.VIEW);
			break;
		case PROJECT:
			permissions.checkReadInProject(IProjectId.getInstance(subjectId));
			break;
		default:
			CCSMAssert.fail("Unknown subject type " + subjectType);
		}
	}

	/**
	 * Convenience function that retrieves the nested set for the given permission
	 * scope and instanceId. If that set doesn't exist, it is created.
	 */
	public static <T> Set<T> getNestedSetSafe(
			Map<EBasicPermissionScope, Map<String, Set<T>>> nestedSetMap,
			EBasicPermissionScope permissionScope, String instanceId) {
		Map<String, Set<T>> setMap = nestedSetMap.computeIfAbsent(permissionScope, k -> new HashMap<>());
		return setMap.computeIfAbsent(instanceId, k -> new HashSet<>());
	}

	/**
	 * The group named Administrators is protected; any assignment naming it, added or removed,
	 * makes the whole change invalid.
	 */
	private static boolean isInvalidRoleAssignment(RoleAssignment roleAssignment) {
		return roleAssignment.subjectType == ESubjectType.GROUP
				&& roleAssignment.subjectId.equals("Administrators");
	}

	/**
	 * Check the given role change before committing it to the index.
	 */
	public static void checkRoleChange(RoleChange roleChange) throws BadRequestException {
		// Both added and removed roles are checked, so neither granting to nor revoking from this
		// group is possible.
		if (roleChange.addedRoles.stream().anyMatch(PermissionUtils::isInvalidRoleAssignment)
				|| roleChange.removedRoles.stream().anyMatch(PermissionUtils::isInvalidRoleAssignment)) {
			throw new BadRequestException("Can't change role assignments of the"
					+ " group Administrators.");
		}
	}

	/**
	 * Resolves the given projects and filters those that the current user doesn't
	 * have view permission for.
	 */
	public static List<PublicProjectId> getVisibleProjectIds(GlobalStorageSystem globalStorageSystem,
			ServicePermissions permissions, List<PublicProjectId> projectIds) throws StorageException {
		// Unknown ids raise NotFoundException here, before any visibility filtering.
		List<PublicProjectId> projects = resolveToPrimaryPublicIds(projectIds, globalStorageSystem);

		// Filter project ID set to visible projects and return
		List<PublicProjectId> visibleProjects = CollectionUtils
				.map(permissions.getVisibleProjects(false, true),
						ProjectInfo::getPrimaryPublicId);
		// An empty request means all visible projects are returned, not none.
		if (projects.isEmpty()) {
			return visibleProjects;
		}
		Set<PublicProjectId> visibleProjectsSet = new HashSet<>(visibleProjects);
		// The request order is kept; invisible projects are dropped silently. For example,
		// requesting [a, b] where only b is visible returns [b].
		return CollectionUtils.filter(projects, visibleProjectsSet::contains);
	}

	/**
	 * Resolves the given projects to their primary public ids. If a project
	 * doesn't exist, a {@link NotFoundException} is thrown.
	 */
	private static List<PublicProjectId> resolveToPrimaryPublicIds(
			Collection<? extends IProjectId> projectIds, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		return CollectionUtils.mapWithException(projectIds, projectId -> {
			// The error message does not tell a missing project from a forbidden one.
			Optional<ProjectInfo> project = projectIndex.tryResolveProject(projectId);
			if (project.isPresent()) {
				return project.get().getPrimaryPublicId();
			}
			throw new NotFoundException(
					"Project " + projectId + " doesn't exist or you don’t have the necessary permissions!");
		});
	}

	/**
	 * Copies the (local) permissions of one group to another group.
	 */
	public static void copyPermissions(UserGroupIndex groupIndex, PermissionIndex permissionIndex,
			String sourceGroupName, String targetGroupName) throws StorageException {

		// A missing source or target is only logged and the copy skipped, so callers get no
		// exception.
		boolean sourceGroupExists = groupIndex.getUserGroup(sourceGroupName) != null;
		if (!sourceGroupExists) {
			LOGGER.error("Cannot copy permissions from group '" + sourceGroupName
					+ "', the group does not exist!");
			return;
		}

		boolean targetGroupExists = groupIndex.getUserGroup(targetGroupName) != null;
		if (!targetGroupExists) {
			LOGGER.error("Cannot copy permissions to group '" + targetGroupName
					+ "', the group does not exist!");
			return;
		}

		// The false flag copies rather than moves, leaving the source group's permissions in
		// place.
		permissionIndex.moveOrCopyGroupPermissions(sourceGroupName, targetGroupName, false);
	}

}

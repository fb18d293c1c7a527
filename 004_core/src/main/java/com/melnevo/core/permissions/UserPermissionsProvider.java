/*
 * Builds the UserPermissions for a user by reading the role assignments of the user, the user's
 * groups and the projects the user can see. Each role name is resolved through the role schema and
 * merged into one object. A null user gets empty permissions without touching the cache. Otherwise
 * the calculation runs through the synchronized permission cache. The calculation order matters:
 * project subjects depend on the first pass, configuration features depend on the permissions
 * gathered so far, and group inheritance reads the group permissions added just before it.
 */
package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EConfigurationFeature;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides a {@link UserPermissions} object for a given {@link User} by resolving the permissions from the role
 * assignments to the permission subjects.
 */
public class UserPermissionsProvider {

	private final UserGroupIndex groupIndex;
	private final PermissionIndex permissionIndex;
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/**
	 * Constructor.
	 */
	public UserPermissionsProvider(UserGroupIndex groupIndex, PermissionIndex permissionIndex,
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/**
	 * Merges one subject's assignments into userPermissions by resolving every stored role name
	 * through roleSchema. Every basic scope is visited. getGlobalBasicRoles inserts an empty set
	 * for a scope that has none, so this loop also adds entries to the assignment object it reads.
	 */
	private static void addPermissionsFromRoleAssignments(UserPermissions userPermissions,
			SubjectRoleAssignments roleAssignments, RoleSchema roleSchema) {

		ProjectPermissions projectPermissions = userPermissions.getProjectPermissions();
		roleAssignments.getGlobalRoleNames()
				.forEach(roleName -> userPermissions.addGlobalPermissions(roleSchema.getGlobalRole(roleName)));
		roleAssignments.getGlobalProjectRoles()
				.forEach(roleName -> projectPermissions.addGlobalProjectPermissions(roleSchema.getProjectRole(roleName)));
		roleAssignments.getProjectRoles().forEach((projectId, roleNames) -> {
			roleNames.forEach(roleName -> projectPermissions.addProjectPermission(projectId,
					roleSchema.getProjectRole(roleName)));
		});

		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			roleAssignments.getGlobalBasicRoles(permissionScope)
					.forEach(roleName -> basicPermissions.addGlobalBasicPermission(permissionScope,
							roleSchema.getBasicRole(roleName)));
			roleAssignments.getBasicRoles(permissionScope).forEach((instanceId, roleNames) -> {
				roleNames.forEach(roleName -> basicPermissions.addBasicPermission(permissionScope, instanceId,
						roleSchema.getBasicRole(roleName)));
			});
		}

	}

	/**
	 * Returns the permissions a user has. The users groups are taken into account.
	 *
	 * @param user may be null to check permissions on an unauthorized user.
	 */
	public UserPermissions getUserPermissions(User user) throws StorageException {
		if (user == null) {
			// A fresh object is returned for a null user and is never cached, so any check that
			// needs a logged-in user fails on it.
			return new UserPermissions();
		}
		// The calculation is handed to the cache as a method reference, and the cache access
		// decides whether it runs.
		return permissionCacheAccess.getOrUpdate(
				permissionCache -> permissionCache.getOrUpdateUserPermissions(user, this::calcluateUserPermissions));

	}

	private @NonNull UserPermissions calcluateUserPermissions(User user) throws StorageException {
		List<UserGroup> groups = groupIndex.getGroupsForUser(user);
		// Sized for all groups plus the user itself, which is added last.
		List<ISubject> subjects = new ArrayList<>(groups.size() + 1);
		subjects.addAll(groups);
		subjects.add(user);
		UserPermissions newUserPermissions = new UserPermissions(user);
		RoleSchema roleSchema = permissionIndex.getRoleSchema();
		permissionIndex.getSubjectRoleAssignments(subjects)
				.forEach(roleAssignment -> addPermissionsFromRoleAssignments(newUserPermissions, roleAssignment, roleSchema));

		// The second lookup depends on the first. A project the user can see through a user or
		// group role becomes a ProjectSubject, and that project's own assignments are merged too.
		// Projects that only become visible through this second pass are not looked up again.
		List<ProjectSubject> projects = newUserPermissions.getProjectPermissions().getVisibleProjectIds().stream()
				.map(ProjectSubject::new).toList();
		permissionIndex.getSubjectRoleAssignments(projects)
				.forEach(roleAssignment -> addPermissionsFromRoleAssignments(newUserPermissions, roleAssignment, roleSchema));

		// Features are decided here, before the own-user and group permissions below are added, so
		// those later grants do not feed into the feature checks.
		addConfigurationFeatures(newUserPermissions);
		addAccessToOwnUserAndGroups(user, groups, newUserPermissions);
		addPermissionsForUsersViaGroup(newUserPermissions);
		return newUserPermissions;
	}

	/**
	 * User related permissions can be inherited by groups. Thus, the permissions a user has on a group are added to
	 * the members of that group.
	 */
	private void addPermissionsForUsersViaGroup(UserPermissions newUserPermissions) throws StorageException {
		BasicPermissions basicPermissions = newUserPermissions.getBasicPermissions();
		// A global permission on groups becomes the same global permission on users.
		Set<EBasicPermission> globalGroupPermissions = basicPermissions
				.getGlobalBasicPermissions(EBasicPermissionScope.GROUPS);
		// all global user permissions are automatically the same as global group permissions, so just copy
		basicPermissions.addGlobalBasicPermissions(EBasicPermissionScope.USERS, globalGroupPermissions);

		// Keys are group names. With GROUPS "dev" holding EDIT and members alice and bob, the loop
		// below adds EDIT on USERS alice and USERS bob.
		Map<String, Set<EBasicPermission>> groupSpecificPermissions = basicPermissions
				.getBasicPermissionLookup(EBasicPermissionScope.GROUPS).getInstanceSpecificPermissions();
		// The lookup can yield null entries, and these are skipped rather than failing.
		List<UserGroup> groups = groupIndex.getUserGroups(new ArrayList<>(groupSpecificPermissions.keySet()));
		for (UserGroup group : groups) {
			if (group == null) {
				continue;
			}
			// The permission set is found by the group's name, which must match the key it was
			// requested under.
			Set<EBasicPermission> permissions = groupSpecificPermissions.get(group.getName());
			for (String userName : group.getUserNames()) {
				for (EBasicPermission basicPermission : permissions) {
					basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, userName, basicPermission);
				}
			}
		}

	}

	/**
	 * Each section is granted either through the matching global CREATE permission or when any
	 * instance or project grants the stated permission. The test suggestion section is granted
	 * only through a project permission.
	 */
	private static void addConfigurationFeatures(UserPermissions userPermissions) {
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissions();
		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();

		// addConfigurationFeature project section, and subsections
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS) || projectPermissions
				.hasAnyProjectPermission(EProjectPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
		}

		// addConfigurationFeature analysis profiles section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES,
						EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
		}

		// addConfigurationFeature metric threshold configurations section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
						EBasicPermission.VIEW)) {
			userPermissions
					.addConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS);
		}

		// addConfigurationFeature groups section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_GROUPS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.GROUPS, EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS);
		}

		// addConfigurationFeature users section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_USERS)
				|| basicPermissions.currentUserHasViewPermissionOnUsersOtherThanHimself()) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS);
		}

		// addConfigurationFeature external credentials section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS);
		}

		// addConfigurationFeature quality reports section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.REPORTS, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_QUALITY_REPORTS);
		}

		// addConfigurationFeature retrospectives section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_RETROSPECTIVES)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.RETROSPECTIVES, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_RETROSPECTIVES);
		}

		// addConfigurationFeature test selection section
		if (projectPermissions.hasAnyProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_TEST_SUGGESTION);
		}

		// addConfigurationFeature profilers section
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROFILER_CONFIGURATIONS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.PROFILER_CONFIGURATIONS,
						EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_PROFILERS);
		}

	}

	private static void addAccessToOwnUserAndGroups(User user, List<UserGroup> groupsForUser,
			UserPermissions userPermissions) {
		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		// Every logged-in user may always view and edit their own user entry.
		basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.VIEW);
		basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.EDIT);

		for (UserGroup group : groupsForUser) {
			// For each of the user's groups, VIEW is added under the group name in the USERS scope
			// and in the GROUPS scope. Because this runs before addPermissionsForUsersViaGroup,
			// that GROUPS VIEW is later passed on to every member as well.
			basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, group.getName(), EBasicPermission.VIEW);
			basicPermissions.addBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.VIEW);
			for (String username : group.getUserNames()) {
				// the user may view all other members of his groups as well
				basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.VIEW);
			}
		}

	}
}

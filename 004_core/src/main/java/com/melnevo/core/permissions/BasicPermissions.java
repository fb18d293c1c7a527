/*
 * Keeps the current user's basic permissions per scope, split into permissions that hold for every
 * instance of a scope and permissions tied to single instance ids. The add methods merge roles or
 * single permissions into these two maps and only add to the sets. Every check takes the union of
 * the scope's global set and the set stored for the instance. The check methods write an audit
 * entry and then throw ForbiddenException when a permission is missing.
 */
package com.melnevo.core.permissions;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;

import jakarta.ws.rs.ForbiddenException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

class BasicPermissions {

	/**
	 * Permissions per scope that apply to every instance of that scope; a scope with no entry
	 * grants nothing globally.
	 */
	private final Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionsByScope = new HashMap<>();

	/**
	 * Per scope, maps an instance id to the permissions held on just that instance.
	 */
	private final Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsByScopeAndInstance = new HashMap<>();

	void addGlobalBasicPermission(EBasicPermissionScope permissionScope, EBasicRole role) {
		// The role is expanded into its permission set, so only the permissions are kept and the
		// role itself is not recorded.
		addGlobalBasicPermissions(permissionScope, role.getPermissions());
	}

	void addGlobalBasicPermissions(EBasicPermissionScope permissionScope, Set<EBasicPermission> basicPermissions) {
		// Creates the scope's set on first use and merges into it, so repeated grants accumulate
		// and duplicates collapse.
		globalBasicPermissionsByScope.computeIfAbsent(permissionScope, key -> new HashSet<>())
				.addAll(basicPermissions);
	}

	void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicRole role) {
		// Merges the role's permissions into the set that PermissionUtils.getNestedSetSafe gives
		// for this scope and instance.
		PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId)
				.addAll(role.getPermissions());
	}

	void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicPermission permission) {
		PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId).add(permission);
	}

	/** Returns true if the current user has the given permission on at least one instance in the given scope. */
	boolean hasAnyBasicPermission(EBasicPermissionScope permissionScope, EBasicPermission permission) {
		// A global grant answers true at once; otherwise every instance set of the scope is
		// scanned, and a scope with no entries yields false.
		return getGlobalBasicPermissions(permissionScope).contains(permission) || basicPermissionsByScopeAndInstance
				.getOrDefault(permissionScope, CollectionUtils.emptyMap()).values().stream()
				.anyMatch(permissions -> permissions.contains(permission));
	}

	/** Returns true if the current user has the {@link EBasicPermission#VIEW} on at least one user. */
	boolean currentUserHasViewPermissionOnUsersOtherThanHimself() {
		// A global VIEW on the users scope covers every user, so no per-user look is needed.
		if (getGlobalBasicPermissions(EBasicPermissionScope.USERS).contains(EBasicPermission.VIEW)) {
			return true;
		}

		// With no user-specific grants this is an empty map, and the result below is false.
		Map<String, Set<EBasicPermission>> permissionsOnUsers = basicPermissionsByScopeAndInstance.getOrDefault(EBasicPermissionScope.USERS, CollectionUtils.emptyMap());
		Set<String> users = new HashSet<>(permissionsOnUsers.keySet());
		return users.stream().anyMatch(user -> permissionsOnUsers.get(user).contains(EBasicPermission.VIEW));
	}

	private static String getPermissionMissingMessage(EBasicPermissionScope permissionScope, EBasicPermission basicPermission) {
		return "The current user doesn't have the permission '" + basicPermission.readableName + "' on " + permissionScope.readableName;
	}

	/** Checks if the current user has the requested basic permission on the given instance of the scope. */
	public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicPermission basicPermission)
			throws ForbiddenException {
		if (!hasBasicPermission(permissionScope, instanceId, basicPermission)) {
			// The message names the scope and permission by their readable names and ends with the
			// missing instance id.
			String message = getPermissionMissingMessage(permissionScope, basicPermission) + ": " + instanceId;
			AuditLogs.failedBasicPermissionCheck(basicPermission, message);
			throw new ForbiddenException(message);
		}
	}

	void checkBasicPermissionForAll(EBasicPermissionScope permissionScope,
			Collection<String> instanceIds, EBasicPermission basicPermission) {

		// The lookup is built once and reused for every id.
		PermissionLookup<EBasicPermission> permissionLookup = getBasicPermissionLookup(permissionScope);

		Set<String> unpermittedInstanceIds = new HashSet<>();
		// Every id is checked instead of stopping at the first miss, so one exception lists all
		// unpermitted ids; an empty collection passes.
		for (String group : instanceIds) {
			if (!permissionLookup.hasPermission(group, basicPermission)) {
				unpermittedInstanceIds.add(group);
			}
		}

		if (!unpermittedInstanceIds.isEmpty()) {
			// The added 's' makes the scope's readable name plural, and the set prints in no fixed
			// order, for example ending in 's: [a, b]'.
			String message = getPermissionMissingMessage(permissionScope, basicPermission) + "s: " + unpermittedInstanceIds;
			AuditLogs.failedBasicPermissionCheck(basicPermission, message);
			throw new ForbiddenException(message);
		}
	}

	Set<EBasicPermission> getGlobalBasicPermissions(EBasicPermissionScope permissionScope) {
		// Returns the stored set itself when the scope has one, not a copy, and an empty set
		// otherwise.
		return Optional.ofNullable(globalBasicPermissionsByScope.get(permissionScope)).orElse(CollectionUtils.emptySet());
	}

	PermissionLookup<EBasicPermission> getBasicPermissionLookup(EBasicPermissionScope permissionScope) {
		// The lookup keeps references to the scope's global set and instance map rather than
		// copies.
		return new PermissionLookup<>(getGlobalBasicPermissions(permissionScope), basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()));
	}

	boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicPermission permission) {
		// True when the permission is held either globally for the scope or on this one instance.
		return getBasicPermissions(permissionScope, instanceId).contains(permission);
	}

	private Set<EBasicPermission> getBasicPermissions(EBasicPermissionScope permissionsScope, String instanceId) {
		// A fresh set is filled, so callers cannot change the stored sets through the result.
		Set<EBasicPermission> result = new HashSet<>();
		result.addAll(getGlobalBasicPermissions(permissionsScope));
		// An instance with no entry adds nothing, leaving just the scope's global permissions.
		result.addAll(Optional.ofNullable(
						basicPermissionsByScopeAndInstance.getOrDefault(permissionsScope, CollectionUtils.emptyMap()).get(instanceId))
				.orElse(CollectionUtils.emptySet()));
		return result;
	}
}

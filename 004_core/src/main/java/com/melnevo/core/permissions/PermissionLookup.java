package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains the permissions of a user (either in the UI or on the server) on instances as instance specific permissions
 * and permissions that are global (apply to all instances).
 */
public class PermissionLookup<T> {

	/**
	 * The JSON names are fixed here so field renames do not change the serialized form.
	 */
	@JsonProperty("instanceGlobalPermissions")
	private final Set<T> instanceGlobalPermissions;

	@JsonProperty("instanceSpecificPermissions")
	private final Map<String, Set<T>> instanceSpecificPermissions;

	/**
	 * Both collections are stored as given, without copying, so later changes by the caller stay
	 * visible here.
	 */
	PermissionLookup(Set<T> globalPermissions, Map<String, Set<T>> instanceSpecificPermissions) {
		this.instanceGlobalPermissions = globalPermissions;
		this.instanceSpecificPermissions = instanceSpecificPermissions;
	}

	/** Returns all permissions (both instance specific and global) that the user has on the given instance. */
	public Set<T> getPermissions(String instanceId) {
		return CollectionUtils.unionSet(instanceGlobalPermissions, instanceSpecificPermissions.getOrDefault(instanceId, CollectionUtils.emptySet()));
	}

	/** Returns all permissions (both instance specific and global) that the user has on the given instances. */
	public Set<T> getPermissions(List<String> instanceIds) {
		// Ids without specific permissions are skipped; an empty list returns only the global
		// permissions.
		return CollectionUtils.unionSet(instanceGlobalPermissions,
				instanceIds.stream()
						.map(instanceSpecificPermissions::get)
						.filter(Objects::nonNull)
						.flatMap(Collection::stream)
						.collect(Collectors.toSet()));
	}

	/** Checks whether the user has the given permission on the given instance. */
	public boolean hasPermission(String instanceId, T permission) {
		return getPermissions(instanceId).contains(permission);
	}

	/** Checks whether the user has the given instance specific permission on the given instance. */
	public boolean hasInstanceSpecificPermission(String instanceId, T permission) {
		// Ignores global permissions, so a globally granted permission returns false here unless
		// it is also granted on this instance.
		return getInstanceSpecificPermissions().getOrDefault(instanceId, CollectionUtils.emptySet()).contains(permission);
	}

	/** Returns all permissions that the user has on instances which exclude global permissions. */
	Map<String, Set<T>> getInstanceSpecificPermissions() {
		// Read-only view over the stored map rather than a copy, so it reflects later changes to
		// that map.
		return CollectionUtils.asUnmodifiable(instanceSpecificPermissions);
	}
}

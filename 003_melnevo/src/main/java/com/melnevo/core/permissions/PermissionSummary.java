/*
 * Gathers one user's permissions in a Melnevo instance by scope: instance-wide features and
 * permissions, project permissions applying everywhere and per project, and basic permissions per
 * scope, both overall and per instance. The constructor stores each collection as passed, and
 * Jackson serializes the public final fields through @JsonProperty.
 */
package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EConfigurationFeature;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;

/** Models the summary of a users permissions in a Melnevo instance. */
public class PermissionSummary {

	@JsonProperty
	public final Set<EConfigurationFeature> accessibleFeatures;

	@JsonProperty
	public final Set<EGlobalPermission> globalPermissions;

	@JsonProperty
	public final Set<EProjectPermission> globalProjectPermissions;

	/**
	 * Keyed by project id; each set holds only that project's own permissions, apart from those in
	 * globalProjectPermissions.
	 */
	@JsonProperty
	public final Map<IProjectId, Set<EProjectPermission>> projectPermissions;

	/**
	 * Two levels: scope first, then a string instance id within that scope, ending in that
	 * instance's basic permissions.
	 */
	@JsonProperty
	public final Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsScopeAndInstance;

	/**
	 * Keyed by scope only, with no per-instance level.
	 */
	@JsonProperty
	public final Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionScope;

	public PermissionSummary(Set<EConfigurationFeature> accessibleFeatures, Set<EGlobalPermission> globalPermissions,
							 Set<EProjectPermission> globalProjectPermissions,
							 Map<IProjectId, Set<EProjectPermission>> projectPermissions,
							 Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsScopeAndInstance,
							 Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionScope) {
		this.accessibleFeatures = accessibleFeatures;
		this.globalPermissions = globalPermissions;
		this.globalProjectPermissions = globalProjectPermissions;
		this.projectPermissions = projectPermissions;
		this.basicPermissionsScopeAndInstance = basicPermissionsScopeAndInstance;
		this.globalBasicPermissionScope = globalBasicPermissionScope;
	}

	/**
	 * True only when globalPermissions contains ACCESS_ADMINISTRATIVE_SERVICES; no other global
	 * permission counts. globalPermissions must not be null here, since the constructor does not
	 * check it.
	 */
	public boolean isAdmin() {
		return globalPermissions.contains(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}
}

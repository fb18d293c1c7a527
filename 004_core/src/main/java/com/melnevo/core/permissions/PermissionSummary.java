/*
 * Holds a read-only snapshot of aggregated permissions: accessible configuration features, global
 * permissions, project permissions granted for every project, and per-project permissions. Each
 * field is public, final and serialized by Jackson under its own name. The constructor stores the
 * given collection references without copying, so later changes to those collections by the caller
 * show through here.
 */
package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EConfigurationFeature;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;

/**
 * Collection of all aggregated permissions.
 */
public class PermissionSummary {

	@JsonProperty("accessibleFeatures")
	public final Set<EConfigurationFeature> accessibleFeatures;

	@JsonProperty("globalPermissions")
	public final Set<EGlobalPermission> globalPermissions;

	@JsonProperty("globalProjectPermissions")
	public final Set<EProjectPermission> globalProjectPermissions;

	@JsonProperty("projectPermissions")
	public final Map<IProjectId, Set<EProjectPermission>> projectPermissions;

	public PermissionSummary(Set<EConfigurationFeature> accessibleFeatures,
			Set<EGlobalPermission> globalPermissions,
			Set<EProjectPermission> globalProjectPermissions,
			Map<IProjectId, Set<EProjectPermission>> projectPermissions) {
		this.accessibleFeatures = accessibleFeatures;
		this.globalPermissions = globalPermissions;
		this.globalProjectPermissions = globalProjectPermissions;
		this.projectPermissions = projectPermissions;
	}

	/** Whether this summary has administrative privileges. */
	public boolean isAdmin() {
		// Admin status rests solely on one global permission; project permissions and features
		// play no part, and a null globalPermissions set throws NullPointerException.
		return globalPermissions.contains(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}
}

package com.melnevo.index.migration.permissions_v69;

import com.melnevo.core.permissions.roles.EGlobalPermission;

/**
 * Migrate version 6.9 the scopes for which a role assignment can be edited.
 */
public enum MigrateVersion69EBasicPermissionScope {
	/**
	 * Permission scope for users.
	 */
	USERS("User", EGlobalPermission.CREATE_USERS),
	/**
	 * Permission scope for groups.
	 */
	GROUPS("Group", EGlobalPermission.CREATE_GROUPS),
	/**
	 * Permission scope for analysis profiles.
	 */
	ANALYSIS_PROFILES("Analysis Profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),
	/**
	 * Permission scope for metric threshold configurations.
	 */
	METRIC_THRESHOLD_CONFIGURATIONS("Metric Threshold Configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),
	/**
	 * Permission scope for external tool accounts.
	 */
	EXTERNAL_TOOL_ACCOUNTS("External Accounts", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS),
	/**
	 * Permission scope for reports.
	 */
	REPORTS("Quality Report", EGlobalPermission.CREATE_QUALITY_REPORTS);

	/**
	 * The permission readable name.
	 */
	public final String readableName;

	/**
	 * The global permission to create instances of this scope.
	 */
	public final EGlobalPermission createPermission;

	/**
	 * Each scope ties to the global permission needed to create entities of that scope, e.g. USERS
	 * requires CREATE_USERS.
	 */
	private MigrateVersion69EBasicPermissionScope(String readableName, EGlobalPermission createPermission) {
		this.readableName = readableName;
		this.createPermission = createPermission;
	}
}

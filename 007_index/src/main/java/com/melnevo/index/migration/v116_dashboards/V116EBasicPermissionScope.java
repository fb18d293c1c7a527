package com.melnevo.index.migration.v116_dashboards;

/**
 * All scopes for which permissions exist that are not project permissions.
 */
public enum V116EBasicPermissionScope {
	/**
	 * Constant names matter more than order here, since they are the keys of the per-scope role
	 * maps in V116SubjectRoleAssignments.
	 */
	USERS, GROUPS, ANALYSIS_PROFILES, METRIC_THRESHOLD_CONFIGURATIONS, EXTERNAL_TOOL_ACCOUNTS,
	EXTERNAL_STORAGE_BACKENDS, REPORTS, DASHBOARDS, DASHBOARD_TEMPLATES
}

/*
 * Lists the permission scopes as stored in role assignments; PORTFOLIO_OVERVIEWS is the scope on
 * which instance admins are granted owner.
 */
package com.melnevo.index.migration.v205_portfolio_overview_permissions;

/** Copy of com.melnevo.core.permissions.roles.EBasicPermissionScope for this migration. */
public enum V205EBasicPermissionScope {
	USERS,
	GROUPS,
	ANALYSIS_PROFILES,
	METRIC_THRESHOLD_CONFIGURATIONS,
	EXTERNAL_TOOL_ACCOUNTS,
	EXTERNAL_STORAGE_BACKENDS,
	REPORTS,
	RETROSPECTIVES,
	DASHBOARDS,
	DASHBOARD_TEMPLATES,
	PROFILER_CONFIGURATIONS,
	PORTFOLIO_OVERVIEWS
}

package com.melnevo.index.migration.v144_profiler_config_permissions;

/** Identifies a scope of basic permissions. */
public enum V144EBasicPermissionScope {

	/** Scope of user objects. */
	USERS,

	/** Scope of group objects. */
	GROUPS,

	/** Scope of analysis profiles. */
	ANALYSIS_PROFILES,

	/** Scope of metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS,

	/** Scope of external tool accounts. */
	EXTERNAL_TOOL_ACCOUNTS,

	/** Scope of external storage backends. */
	EXTERNAL_STORAGE_BACKENDS,

	/** Scope of reports. */
	REPORTS,

	/** Scope of dashboards. */
	DASHBOARDS,

	/** Scope of dashboard templates. */
	DASHBOARD_TEMPLATES,

	/** Scope of profiler configurations. */
	PROFILER_CONFIGURATIONS

}

package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Scopes of entities for which basic permissions can be assigned. Each scope
 * has a readable name and the global permission required to create entities of
 * that scope (or <code>null</code> if there is none).
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EBasicPermissionScope {

	/** User */
	USERS("User", EGlobalPermission.CREATE_USERS),

	/** Group */
	GROUPS("Group", EGlobalPermission.CREATE_GROUPS),

	/** Analysis Profile */
	ANALYSIS_PROFILES("Analysis Profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),

	/** Review Agent */
	REVIEW_AGENTS("Review Agent", EGlobalPermission.CREATE_REVIEW_AGENTS),

	/** Metric Threshold Configuration */
	METRIC_THRESHOLD_CONFIGURATIONS("Metric Threshold Configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),

	/** External Account */
	EXTERNAL_TOOL_ACCOUNTS("External Account", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS),

	/** External Storage Backend */
	EXTERNAL_STORAGE_BACKENDS("External Storage Backend", EGlobalPermission.CREATE_EXTERNAL_STORAGE_BACKENDS),

	/** Quality Report */
	REPORTS("Quality Report", EGlobalPermission.CREATE_QUALITY_REPORTS),

	/** Retrospectives */
	RETROSPECTIVES("Retrospectives", EGlobalPermission.CREATE_RETROSPECTIVES),

	/** Dashboard */
	DASHBOARDS("Dashboard", null),

	/** Dashboard Template */
	DASHBOARD_TEMPLATES("Dashboard Template", EGlobalPermission.CREATE_DASHBOARD_TEMPLATES),

	/** Profiler Configuration */
	PROFILER_CONFIGURATIONS("Profiler Configuration", EGlobalPermission.CREATE_PROFILER_CONFIGURATIONS),

	/** Portfolio Overview */
	PORTFOLIO_OVERVIEWS("Portfolio Overview", EGlobalPermission.CREATE_PORTFOLIO_OVERVIEWS),

	/** Recurring Retrospectives */
	RECURRING_RETROSPECTIVES("Recurring Retrospectives", EGlobalPermission.CREATE_RETROSPECTIVES);

	/**
	 * Label shown for the scope, e.g. "Dashboard Template" for DASHBOARD_TEMPLATES.
	 */
	final public String readableName;
	/**
	 * Null means creating entities of this scope needs no global permission, as for DASHBOARDS;
	 * several scopes may share one, as RETROSPECTIVES and RECURRING_RETROSPECTIVES both map to
	 * CREATE_RETROSPECTIVES.
	 */
	final public @Nullable EGlobalPermission createPermission;

	/**
	 * Both values are fixed per constant; callers read them as public final fields.
	 */
	private EBasicPermissionScope(String readableName, @Nullable EGlobalPermission createPermission) {
		this.readableName = readableName;
		this.createPermission = createPermission;
	}
}

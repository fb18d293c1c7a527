package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Permission that can be granted on global level (i.e. not related to a specific
 * project).
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EGlobalPermission implements IPermission {

	/** Access administration services */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services", "Allow access to administrative services."),

	/** Create backups */
	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	/** Create projects */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),

	/** Create users */
	CREATE_USERS("Create Users",
			"Allow creation of users. The creator has the owner role for the user upon creation."),

	/** Create groups */
	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),

	/** Create analysis profiles */
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),

	/** Create Review Agents */
	CREATE_REVIEW_AGENTS("Create Review Agents",
			"Allow creation of Review Agents. The creator has the owner role for the Review Agent upon creation."),

	/** Create quality reports */
	CREATE_QUALITY_REPORTS("Create Quality Reports",
			"Allow creation of quality reports. The creator has the owner role for the quality reports upon creation."),

	/** Create retrospectives */
	CREATE_RETROSPECTIVES("Create Retrospectives",
			"Allow creation of quality retrospectives. The creator has the owner role for the quality retrospective upon creation."),

	/** Create metric threshold configurations */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),

	/** Create external accounts */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Accounts",
			"Allow creation of new external accounts for repository connectors, issue trackers, and so on. The creator has the owner role for the account upon creation."),

	/** Configure external storage backends */
	CREATE_EXTERNAL_STORAGE_BACKENDS("Configure External Storage Backends",
			"Allow configuring new external storage backends, which are used for storing external analysis data uploaded to Melnevo using the REST API. The creator has the owner role for the account upon creation."),

	/** Create dashboard templates */
	CREATE_DASHBOARD_TEMPLATES("Create Dashboard Templates",
			"Allow creation of dashboard templates. The creator has the owner role for the dashboard template upon creation."),

	/** Create profiler configurations */
	CREATE_PROFILER_CONFIGURATIONS("Create Profiler Configurations",
			"Allow creation of profiler configurations. The creator has the owner role for the profiler configuration upon creation."),

	/** Create support request */
	CREATE_SUPPORT_REQUEST("Create Support Request", "Allow creating and downloading a support request."),

	/** Edit external metrics schema */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),

	/** Edit external findings schema */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema", "Allow editing external findings and finding groups."),

	/** Edit global notification settings */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings", "Allow editing global notification settings."),

	/** Edit server options */
	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),

	/** Assign global roles to users or groups */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),

	/** Edit permissions of global roles */
	EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role assignments of that role."),

	/** View system status */
	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective."),

	/** View user statistics */
	VIEW_USER_STATISTICS("View User Statistics", "Allow viewing the user statistics for all projects."),

	/** Create portfolio overviews */
	CREATE_PORTFOLIO_OVERVIEWS("Create Portfolio Overviews",
			"Allow creation of portfolio overviews. The creator has the owner role for the portfolio overview upon creation."),
	
	/** Access monitoring services **/
	MONITORING_SERVICES("Access Monitoring Services", "Allows access to monitoring services.");

	/** {@link #readableName} */
	final public String readableName;

	/** {@link #description} */
	final public String description;

	/**
	 * The constant name, not the readable name, identifies the permission, since the enum is an
	 * index value class contained in backups; renaming or removing a constant can break restoring
	 * older backups, while readable names and descriptions may be reworded freely. The CREATE_*
	 * constants are referenced by the basic permission scopes as their create permission, so
	 * removing one also requires updating those scopes.
	 */
	private EGlobalPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}

}

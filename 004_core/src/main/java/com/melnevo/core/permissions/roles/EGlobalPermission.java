/*
 * Defines the fixed set of global permissions, each constant carrying a display name and a longer
 * description text. Both strings are set once through the enum constructor and exposed as public
 * final fields, so callers read them directly without getters. The constant identifier, not the
 * readable name, is what Java code refers to.
 */
package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EGlobalPermission {

	/**
	 * Each constant passes exactly two strings, the readable name first and the description
	 * second. Declaration order fixes ordinal() and compareTo results, so inserting a constant
	 * mid-list shifts the ordinals of every later constant.
	 */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services."),

	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),

	CREATE_USERS("Create Users",
			"Allow creation of users. The creator has the owner role for the user upon creation."),

	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),

	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),

	CREATE_QUALITY_REPORTS("Create Quality Reports",
			"Allow creation of quality reports. The creator has the owner role for the quality reports upon creation."),

	CREATE_RETROSPECTIVES("Create Retrospectives",
			"Allow creation of quality retrospectives. The creator has the owner role for the quality retrospective upon creation."),

	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),

	/**
	 * The readable name here drops the word Tool that the identifier contains, so the two cannot
	 * be derived from each other.
	 */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Accounts",
			"Allow creation of new external accounts for repository connectors, issue trackers, and so on. "
					+ "The creator has the owner role for the account upon creation."),

	/**
	 * The identifier says CREATE while the readable name says Configure; renaming either one
	 * leaves the other unchanged.
	 */
	CREATE_EXTERNAL_STORAGE_BACKENDS("Configure External Storage Backends",
			"Allow configuring new external storage backends, which are used for storing external analysis data "
					+ "uploaded to Melnevo using the REST API. The creator has the owner role for the account upon "
					+ "creation."),

	CREATE_DASHBOARD_TEMPLATES("Create Dashboard Templates",
			"Allow creation of dashboard templates. The creator has the owner role for the dashboard template upon creation."),

	CREATE_PROFILER_CONFIGURATIONS("Create Profiler Configurations",
			"Allow creation of profiler configurations. The creator has the owner role for the profiler configuration upon creation."),

	CREATE_SUPPORT_REQUEST("Create Support Request",
			"Allow creating and downloading a support request."),

	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),

	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema",
			"Allow editing external findings and finding groups."),

	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),

	/**
	 * The identifier says EDIT while the readable name and description speak of assigning global
	 * roles.
	 */
	EDIT_GLOBAL_ROLES("Assign Global Roles",
			"Allow assigning global roles to users or groups."),

	EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role "
					+ "assignments of that role."),

	VIEW_SYSTEM_STATUS("View System Status",
			"Allow viewing the system status via the system perspective."),

	VIEW_USER_STATISTICS("View User Statistics",
			"Allow viewing the user statistics for all projects."),

	/**
	 * The semicolon closes the constant list, which the enum needs before it can declare fields
	 * and a constructor.
	 */
	MONITORING_SERVICES("Access Monitoring Services",
			"Allows access to monitoring services.");

	/**
	 * Short display label, such as "Backup Global Data" for BACKUP.
	 */
	public final String readableName;

	/**
	 * Full explanatory sentence or sentences for the permission.
	 */
	public final String description;

	/**
	 * Enum constructors are implicitly private, so these two strings can only be set through the
	 * constant declarations above.
	 */
	EGlobalPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}

/*
 * Lists global permissions as constants, each holding a short readable name and a longer
 * explanatory text. Both are set once by the constructor and read directly through public final
 * fields. The enum has no lookup or conversion methods.
 */
package com.melnevo.index.migration.v116_dashboards;

public enum V116EGlobalPermission {
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),
	ADMIN_DASHBOARDS("Admin Dashboards",
			"Allow viewing and editing all dashboards including admin dashboards."),
	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),
	/**
	 * Unlike most other CREATE_ constants, whose descriptions give the creator the owner role,
	 * this one makes the creator project administrator of the new project.
	 */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),
	CREATE_USERS("Create Users", "Allow creation of users. The creator has the owner role for the user upon creation."),
	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),
	CREATE_QUALITY_REPORTS("Create Quality Reports",
			"Allow creation of quality reports. The creator has the owner role for the quality reports upon creation."),
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),
	/**
	 * The readable name drops the word tool, so this label cannot be derived from the constant's
	 * own name.
	 */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Accounts",
			"Allow creation of new external accounts for repository connectors, issue trackers, and so on. The creator has the owner role for the account upon creation."),
	/**
	 * The readable name says Configure rather than Create, another case where the label and the
	 * constant name differ.
	 */
	CREATE_EXTERNAL_STORAGE_BACKENDS("Configure External Storage Backends",
			"Allow configuring new external storage backends, which are used for storing external analysis results uploaded to Melnevo using the REST API. The creator has the owner role for the account upon creation."),
	CREATE_DASHBOARDS("Create Dashboards",
			"Allow creation of dashboards. The creator has the owner role for the dashboard upon creation."),
	CREATE_DASHBOARD_TEMPLATES("Create Dashboard Templates",
			"Allow creation of dashboard templates. The creator has the owner role for the dashboard template upon creation."),
	/**
	 * This creation permission names no role for the creator, unlike the CREATE_ constants above
	 * it.
	 */
	CREATE_SUPPORT_REQUEST("Create Support Request", "Allow creating and downloading a support request."),
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema",
			"Allow editing external findings and finding groups."),
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),
	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),
	/**
	 * This constant covers assigning global roles, whereas EDIT_ROLES below covers changing which
	 * permissions a role grants.
	 */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),
	EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role assignments of that role."),
	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective.");

	/** The readable name of this permission. */
	public final String readableName;

	/** The description of this permission. */
	public final String description;

	/** Constructor. */
	V116EGlobalPermission(String readableName, String description) {
		// Both texts are stored as given without checks; every constant here passes two non-empty
		// literals.
		this.readableName = readableName;
		this.description = description;
	}
}

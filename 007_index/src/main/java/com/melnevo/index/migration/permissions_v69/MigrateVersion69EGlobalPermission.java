/*
 * Lists the eighteen global permissions as they stood for version 6.9, each pairing a short
 * readable name with a longer description of what holding it allows. The enum holds only data: two
 * public final fields set by the private constructor, with no methods of its own. The numbered
 * block comments count the constants in declaration order from 01 to 18. Readable names do not
 * always match constant names, e.g. EDIT_GLOBAL_ROLES reads as Assign Global Roles and
 * CREATE_EXTERNAL_TOOL_ACCOUNTS as Create External Accounts, so a lookup by displayed text has to
 * compare readableName rather than name(). EDIT_ROLES here reads Edit Roles, while the basic
 * permission of the same constant name reads Assign Roles.
 */
package com.melnevo.index.migration.permissions_v69;

// @formatter:off

/**
 * Global server permissions are granted to subjects (i.e., users and groups).
 *
 * Subject permissions always occur in the context of the server/cluster.
 *
 * This is the version for {@code 6.9}, kept for the data migration of permissions.
 */
public enum MigrateVersion69EGlobalPermission {
	// @formatter:on
	/*01*/ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services", "Allow access to administrative services. Mostly affects debug services."),
	/*02*/ADMIN_DASHBOARDS("Admin Dashboards", "Allow viewing and editing all dashboards including admin dashboards."),
	/*03*/BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),
	/*04*/CREATE_PROJECTS("Create Projects", "Allow creation of new projects. The creator has the project administrator role for the project upon creation."),
	/*05*/CREATE_USERS("Create Users", "Allow creation of users. The creator has the owner role for the user upon creation."),
	/*06*/CREATE_GROUPS("Create Groups", "Allow creation of groups. The creator has the owner role for the group upon creation."),
	/*07*/CREATE_ANALYSIS_PROFILES("Create Analysis Profiles", "Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),
	/*08*/CREATE_QUALITY_REPORTS("Create Quality Reports",
			"Allow creation of quality reports. The creator has the owner role for the quality reports upon creation."),
	/*09*/CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),
	/*10*/CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Accounts",
			"Allow creation of new external accounts for repository connectors, issue trackers etc.. The creator has the owner role for the account upon creation."),
	/*11*/CREATE_SUPPORT_REQUEST("Create Support Request", "Allow creating and downloading a support request."),
	/*12*/EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),
	/*13*/EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema", "Allow editing external findings and finding groups."),
	/*14*/EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings", "Allow editing global notification settings."),
	/*15*/EDIT_SERVER_OPTIONS("Edit Server Options", "Allow editing server options via the settings page of the admin perspective."),
	/*16*/EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),
	/*17*/EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role assignments of that role."),
	/*18*/VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective.");

	/**
	 * The permission readable name.
	 */
	public final String readableName;

	/**
	 * The permission description.
	 */
	public final String description;

	/**
	 * Both values are fixed per constant when the class loads; the readable name is the label, and
	 * the description adds consequences, e.g. CREATE_PROJECTS also states that the creator becomes
	 * project administrator.
	 */
	private MigrateVersion69EGlobalPermission(String readableName, String description) {
		this.readableName = readableName;
		// Every constant above passes two non-empty string literals, so neither field is null for
		// any constant.
		this.description = description;
	}
}

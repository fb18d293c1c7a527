/*
 * Defines the built-in global roles as constants, each pairing a name and description with
 * EGlobalPermission values. It then sorts them into a changeable group and a fixed group. Each of
 * the five roles declared here belongs to exactly one of the two groups.
 */
package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The default global roles.
 */
public class DefaultGlobalRoles {

	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/**
	 * Private, so within the code shown only the MONITORING role uses this name.
	 */
	private static final String MONITORING_SYSTEM_USER_ROLE_NAME = "Monitoring System User";

	/**
	 * Built from EGlobalPermission.values(), so the admin role covers every constant of that enum,
	 * including any added later. Unlike the other roles, it uses the constructor that takes an
	 * extra false flag and a set.
	 */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole(
			INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.",
			false,
			CollectionUtils.asHashSet(EGlobalPermission.values())
	);

	/**
	 * CREATE_SUPPORT_REQUEST is granted here and by USER_MANAGER, so either role carries it.
	 */
	public static final GlobalRole PROJECT_CREATOR = new GlobalRole(
			"Project Creator",
			"The project creator role allows creating new projects, analysis profiles, metric threshold configurations and quality reports.",
			EGlobalPermission.CREATE_PROJECTS,
			EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS,
			EGlobalPermission.CREATE_SUPPORT_REQUEST,
			EGlobalPermission.CREATE_QUALITY_REPORTS,
			EGlobalPermission.CREATE_DASHBOARD_TEMPLATES
	);

	public static final GlobalRole USER_MANAGER = new GlobalRole(
			"User Manager",
			"The user manager allows creating users and groups.",
			EGlobalPermission.CREATE_USERS,
			EGlobalPermission.CREATE_GROUPS,
			EGlobalPermission.CREATE_SUPPORT_REQUEST
	);

	/**
	 * Overlaps PROJECT_CREATOR in quality reports, dashboard templates and metric threshold
	 * configurations, and adds retrospectives.
	 */
	public static final GlobalRole INSTANCE_TQE = new GlobalRole(
			"Instance Technical Quality Engineer",
			"The instance technical quality engineer allows creating quality reports, retrospectives, dashboard templates and metric threshold configurations.",
			EGlobalPermission.CREATE_DASHBOARD_TEMPLATES,
			EGlobalPermission.CREATE_RETROSPECTIVES,
			EGlobalPermission.CREATE_QUALITY_REPORTS,
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS
	);

	public static final GlobalRole MONITORING = new GlobalRole(
			MONITORING_SYSTEM_USER_ROLE_NAME,
			"The monitoring system user has access to monitoring services provided by Melnevo.",
			EGlobalPermission.MONITORING_SERVICES
	);

	/**
	 * Set.of fails during class initialisation if any entry is null or two entries are equal, so
	 * each role may appear only once.
	 */
	public static final UnmodifiableSet<GlobalRole> CHANGEABLE_GLOBAL_ROLES = CollectionUtils.asUnmodifiable(
			Set.of(PROJECT_CREATOR, USER_MANAGER, INSTANCE_TQE));

	/**
	 * INSTANCE_ADMIN and MONITORING make up the fixed group, apart from the three changeable
	 * roles.
	 */
	public static final UnmodifiableSet<GlobalRole> FIXED_GLOBAL_ROLES = CollectionUtils.asUnmodifiable(
			Set.of(INSTANCE_ADMIN, MONITORING));
}

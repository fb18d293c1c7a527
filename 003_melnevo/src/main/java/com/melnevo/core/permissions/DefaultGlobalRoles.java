package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.RoleBase;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Contains references to the default global roles, and utility methods to get information from them.
 */
public class DefaultGlobalRoles {

	/** The unique name of the instance admin role. */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/** The unique name of the monitoring system user role. */
	private static final String MONITORING_SYSTEM_USER_ROLE_NAME = "Monitoring System User";

	/** Admin role, all global permissions. */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false,
			CollectionUtils.asHashSet(EGlobalPermission.values()));

	/** Role for project creation, analysis profile creation and quality report creation. */
	public static final GlobalRole PROJECT_CREATOR = new GlobalRole("Project Creator", "The project creator role "
			+ "allows creating new projects, analysis profiles, metric threshold configurations and quality reports.",
			EGlobalPermission.CREATE_PROJECTS, EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			EGlobalPermission.CREATE_REVIEW_AGENTS, EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS,
			EGlobalPermission.CREATE_SUPPORT_REQUEST, EGlobalPermission.CREATE_QUALITY_REPORTS,
			EGlobalPermission.CREATE_DASHBOARD_TEMPLATES);

	/** Role for user and group management only. */
	public static final GlobalRole USER_MANAGER = new GlobalRole("User Manager",
			"The user manager allows creating users and groups.", EGlobalPermission.CREATE_USERS,
			EGlobalPermission.CREATE_GROUPS, EGlobalPermission.CREATE_SUPPORT_REQUEST);

	/** Role for managing globally the things a single instance TQE would manage. */
	public static final GlobalRole INSTANCE_TQE = new GlobalRole("Instance Technical Quality Engineer",
			"The instance technical quality engineer allows creating quality reports, retrospectives, dashboard "
					+ "templates and metric threshold configurations.", EGlobalPermission.CREATE_DASHBOARD_TEMPLATES,
			EGlobalPermission.CREATE_RETROSPECTIVES, EGlobalPermission.CREATE_QUALITY_REPORTS,
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);

	/** Role for portfolio overview management. */
	private static final GlobalRole PORTFOLIO_OVERVIEW_MANAGER = new GlobalRole("Portfolio Overview Manager",
			"The portfolio overview manager allows creating portfolio overviews.",
			EGlobalPermission.CREATE_PORTFOLIO_OVERVIEWS);

	/** The monitoring user role, allows accessing monitoring services. */
	public static final GlobalRole MONITORING = new GlobalRole(MONITORING_SYSTEM_USER_ROLE_NAME,
			"The monitoring system user has access to monitoring services provided by Melnevo.", false,
			CollectionUtils.asHashSet(EGlobalPermission.MONITORING_SERVICES));

	/** The set of changeable roles. */
	public static final UnmodifiableSet<GlobalRole> CHANGEABLE_GLOBAL_ROLES = CollectionUtils.asUnmodifiable(
			Set.of(PROJECT_CREATOR, USER_MANAGER, INSTANCE_TQE, PORTFOLIO_OVERVIEW_MANAGER));

	/** The set of roles that cannot be changed by the user. */
	public static final UnmodifiableSet<GlobalRole> FIXED_GLOBAL_ROLES = CollectionUtils.asUnmodifiable(Set.of(
			INSTANCE_ADMIN, MONITORING));

	/**
	 * Contains the names of all fixed global roles. This can be used to quickly check if a role is ok for a new
	 * assignment, etc. (e.g. it is invalid to assign the instance admin role).
	 */
	public static final Set<String> FIXED_GLOBAL_ROLE_NAMES = FIXED_GLOBAL_ROLES.stream()
			.map(RoleBase::getReadableName).collect(Collectors.toUnmodifiableSet());

	/**
	 * Returns true if and only if a given role name is fixed and therefore cannot be assigned by the user.
	 */
	public static boolean isFixedGlobalRole(String roleName) {
		// Matching is by exact readable name, so the check is case-sensitive, and a name differing
		// only in case or spacing is not treated as fixed. Only the names of INSTANCE_ADMIN and
		// MONITORING are in the set, so every changeable role name returns false, including
		// PORTFOLIO_OVERVIEW_MANAGER, whose constant is private. A null name does not return
		// false: FIXED_GLOBAL_ROLE_NAMES comes from Collectors.toUnmodifiableSet, and
		// contains(null) on that set throws NullPointerException. Callers must filter out null
		// names first.
		return FIXED_GLOBAL_ROLE_NAMES.contains(roleName);
	}
}

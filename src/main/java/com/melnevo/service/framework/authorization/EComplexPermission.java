package com.melnevo.service.framework.authorization;

/**
 * Permissions that do not map to one single global, project or basic permission, but hold if the user has any of
 * several permissions, e.g. some configuration permission on at least one project.
 */
public enum EComplexPermission {

	/** The user may configure at least one project. */
	MAY_CONFIGURE_PROJECTS,

	/** The user may open the audit perspective. */
	MAY_ACCESS_AUDIT_PERSPECTIVE,

	/** The user may view the configured authentication servers. */
	MAY_VIEW_AUTHENTICATION_SERVERS,

	/** The user may retrieve the analysis progress of all projects. */
	MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS,

	/** The user may configure external credentials. */
	MAY_CONFIGURE_EXTERNAL_CREDENTIALS,

	/** The user may configure external accounts. */
	MAY_CONFIGURE_EXTERNAL_ACCOUNTS,

	/** The user may configure analysis profiles. */
	MAY_CONFIGURE_ANALYSIS_PROFILES
}

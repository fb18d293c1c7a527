package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Enum for configuration features.
 */
@ExportToTypeScript
public enum EConfigurationFeature {
	/** Configure projects */
	CONFIGURE_PROJECTS,

	/** Configure analysis profiles */
	CONFIGURE_ANALYSIS_PROFILES,

	/** Configure Review Agents */
	CONFIGURE_REVIEW_AGENTS,

	/** Configure metric threshold configurations */
	CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS,

	/** Configure users */
	CONFIGURE_USERS,

	/** Configure groups */
	CONFIGURE_GROUPS,

	/** Configure external credentials */
	CONFIGURE_EXTERNAL_CREDENTIALS,

	/** Configure quality reports */
	CONFIGURE_QUALITY_REPORTS,

	/** Configure retrospectives */
	CONFIGURE_RETROSPECTIVES,

	/** Configure profilers */
	CONFIGURE_PROFILERS,

	/** Configure test suggestion */
	CONFIGURE_TEST_SUGGESTION
}

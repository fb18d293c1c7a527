/*
 * Lists the groups of data a user can leave out of a backup export. Each group has a display name,
 * a description and the names of the indexes it covers. GIT_LABELING is the only constant flagged
 * for suffix matching; all others use exact index names. The enum is also exported to TypeScript.
 */
package com.melnevo.index.backup.write;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Enum definition for backup-export-excludes.
 */
@NoIndexValueClass
@ExportToTypeScript
public enum EBackupExportExcludeOptions {
	ARCHITECTURES("Architectures",
			"Excludes all Architectures.", List.of("external-architecture-uploads")), ANALYSIS_PROFILES(
			"Analysis profiles",
			"Exclude all analysis profiles.", List.of("analysis-profile-versions")), EXTERNAL_ANALYSIS_SESSIONS(
			"Pending external analysis sessions",
			"Exclude all open external analysis sessions.",
			List.of("external-analysis-session")), EXTERNAL_CREDENTIALS(
			"External accounts",
			"Exclude all external accounts.",
			List.of("external-credentials")), FINDING_IDENTIFICATION(
			"Finding identification",
			"Exclude all information for finding identification. Checking this option might decrease the accuracy of findings tracking.",
			List.of("finding-identification")), GIT_LABELING(
			"Git labeling information",
			"Exclude historic information used to map commits to branches. " +
					"Checking this option might lead to unstable assignments of branches to commits.",
			List.of("git-repository-infos"),
			true), REPORTS("Reports",
			"Exclude all data related to quality reports.",
			List.of(
					"quality-reports-index",
					"slide-render-data",
					"image-slide-index")), USERS_AND_GROUPS("Users and groups",
			"Exclude users, groups, and related data such as API access keys, user activity, permissions, and avatars.",
			List.of("user-groups",
					"users",
					"user-options",
					"user-recently-viewed-projects",
					"user-event-announcement-preferences",
					"user-dashboard-favorites",
					"permissions",
					"user-recently-interacted-branches",
					"avatars",
					"access-keys-encrypted"));

	private final String displayName;
	private final String description;
	private final List<String> indexesToExclude;
	/**
	 * If true, indexes are excluded based on suffix match; otherwise, based on exact match.
	 */
	private final boolean excludeIndexBasedOnSuffix;

	/**
	 * Stores the given list as is; every constant passes a list built with List.of.
	 */
	EBackupExportExcludeOptions(String displayName, String description,
								List<String> indexesToExclude,
								boolean excludeIndexBasedOnSuffix) {
		this.displayName = displayName;
		this.description = description;
		this.indexesToExclude = indexesToExclude;
		this.excludeIndexBasedOnSuffix = excludeIndexBasedOnSuffix;
	}

	EBackupExportExcludeOptions(String displayName, String description,
			List<String> indexesToExclude) {
		// Defaults to exact-name matching, which every constant except GIT_LABELING uses.
		this(displayName, description, indexesToExclude, false);
	}

	/**
	 * List of the indexes that should be excluded based on the {@link EBackupExportExcludeOptions}
	 */
	public List<String> getIndexesToExclude() {
		// The list comes from List.of and is immutable, so callers cannot add or remove index
		// names.
		return indexesToExclude;
	}

	/**
	 * Whether the relevant indexes should be excluded based on suffix matching. If false, indexes are excluded by
	 * exact name matching.
	 */
	public boolean setExcludeIndexBasedOnSuffix() {
		// Only reads the flag fixed at construction. It is true for GIT_LABELING alone, whose
		// git-repository-infos entry is then matched as a name suffix.
		return excludeIndexBasedOnSuffix;
	}
}

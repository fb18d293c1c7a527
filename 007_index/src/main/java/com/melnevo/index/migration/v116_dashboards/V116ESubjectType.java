package com.melnevo.index.migration.v116_dashboards;

/** The subject type defines to whom the permissions might be granted. */
public enum V116ESubjectType {
	/** Defines whether the permissions apply for a user. */
	USER,

	/** Defines whether the permissions apply for a group. */
	GROUP,

	/**
	 * Defines whether the permissions apply for a declaration of project access
	 * rights.
	 */
	PROJECT
}

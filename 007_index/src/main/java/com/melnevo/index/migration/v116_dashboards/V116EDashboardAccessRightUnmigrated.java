package com.melnevo.index.migration.v116_dashboards;

/**
 * Stored dashboard access right as it was before the migration; READ_WRITE implies READ.
 */
public enum V116EDashboardAccessRightUnmigrated {
	/** The right to view and to read the content of a dashboard. */
	READ,

	/**
	 * The right to view, to read the content and to edit a dashboard.
	 */
	READ_WRITE;

	/** Returns true if this access rights includes the given right. */
	public boolean includes(V116EDashboardAccessRightUnmigrated other) {
		// READ_WRITE includes both READ and itself, so any argument returns true, including null.
		if (this == READ_WRITE) {
			return true;
		}

		// READ only includes itself
		return this == other;
	}
}

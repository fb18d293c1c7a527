package com.melnevo.index.migration.v116_dashboards;

/**
 * The DashboardDescriptor exists in two versions. The UNMIGRATED version holds access entries for users, groups and
 * projects, while the MIGRATED version no longer contains any access entries.
 */

public class V116DashboardDescriptorMigrated extends V116DashboardDescriptorBase {

	/**
	 * Keeps the stream identity stable for descriptors written after migration.
	 */
	private static final long serialVersionUID = 1L;

	/** An optional comment that can be set via the UI. */
	public String comment;

	/** Constructor. */
	public V116DashboardDescriptorMigrated(V116DashboardDescriptorUnmigrated dashboard) {
		// Copies every field except the access entries, which the migration turns into role
		// assignments in the permission store.
		id = dashboard.id;
		name = dashboard.name;
		group = dashboard.group;
		owner = dashboard.owner;
		descriptorJSON = dashboard.descriptorJSON;
		comment = dashboard.comment;
	}
}

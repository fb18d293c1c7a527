package com.melnevo.index.migration.v116_dashboards;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The V116DashboardDescriptorUnmigrated is an old implementation of the
 * dashboard descriptor, as stored before the migration.
 */
public class V116DashboardDescriptorUnmigrated extends V116DashboardDescriptorBase {

	/**
	 * Pinned so instances stored before the migration can still be deserialized; changing it makes
	 * the stored descriptors unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A user defined comment/description of a dashboard.
	 */
	public String comment;

	/**
	 * Access right entries for users, granting either read or write access to the
	 * dashboard.
	 */
	public @Nullable ArrayList<V116DashboardAccessEntryUnmigrated> userAccessEntries;

	/** Access right entries for groups, granting either read or write access to the dashboard. */
	public @Nullable ArrayList<V116DashboardAccessEntryUnmigrated> groupAccessEntries;

	/** Access right entries for projects, granting either read or write access to the dashboard. */
	public @Nullable ArrayList<V116DashboardAccessEntryUnmigrated> projectAccessEntries;
}

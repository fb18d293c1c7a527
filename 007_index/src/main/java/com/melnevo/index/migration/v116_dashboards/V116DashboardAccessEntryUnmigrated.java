package com.melnevo.index.migration.v116_dashboards;

import java.io.Serializable;

/** A DashboardAccessEntry points to a single user or group and specifies their access permissions. */
public class V116DashboardAccessEntryUnmigrated implements Serializable {

	/**
	 * Entries are read from old serialized dashboards, so this value must match what those bytes
	 * were written with.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the user or group to which this entry applies. */
	public String userOrGroup;

	/** The user or group's access right. */
	public V116EDashboardAccessRightUnmigrated accessRight;
}

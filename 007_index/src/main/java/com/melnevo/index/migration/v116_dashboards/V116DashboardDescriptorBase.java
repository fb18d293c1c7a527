package com.melnevo.index.migration.v116_dashboards;

import java.io.Serializable;
import java.util.UUID;

/** A DashboardDescriptor contains all necessary information to display a dashboard and restore its state. */

public abstract class V116DashboardDescriptorBase implements Serializable {

	/**
	 * Shared by the unmigrated, migrated and template descriptors; the id field is filled during
	 * migration by hashing the qualified dashboard name.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique id of the dashboard. */
	public UUID id;

	/** The display name of the dashboard. */
	public String name;

	/** The group in which the dashboard can be found. */
	public String group;

	/** The creator of the dashboard. */
	public String owner;

	/**
	 * All dashboard state which is necessary to recreate it. Persisting the descriptor is controlled by the
	 * dashboard engine but is typically a JSON string.
	 */
	public String descriptorJSON;
}

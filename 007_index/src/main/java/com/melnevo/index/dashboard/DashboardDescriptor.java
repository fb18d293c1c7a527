package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A dashboard description, containing the configuration for all widgets shown on a dashboard page.
 *
 * <p>A dashboard consists of a name, a comment and a descriptor holding the widgets.
 */
@IndexValueClass(containedInBackup = true)
public class DashboardDescriptor extends DashboardDescriptorBase {

	/**
	 * Bump this only for an incompatible change: instances are Java-serialized into the dashboard
	 * index and included in backups.
	 */
	private static final long serialVersionUID = 1L;

	/** Comment of the dashboard. */
	@JsonProperty("comment")
	public String comment;

}

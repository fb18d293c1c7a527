package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dashboard.DashboardDescriptorBase;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Descriptor of a dashboard template: a dashboard descriptor whose project and path entries are placeholders
 * that are resolved when a dashboard is created from the template, together with a description of the template.
 */
@IndexValueClass(containedInBackup = true)
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	/**
	 * Instances are Java-serialized into the dashboard template index and included in backups, so this stays
	 * fixed unless the class changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/** A user defined comment/description of a dashboard template. */
	@JsonProperty("description")
	public String description;
}

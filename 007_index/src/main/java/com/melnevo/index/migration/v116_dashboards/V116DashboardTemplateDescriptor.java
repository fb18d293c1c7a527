package com.melnevo.index.migration.v116_dashboards;

/**
 * Descriptor of a dashboard template, containing accessible metadata regarding
 * the template.
 */
public class V116DashboardTemplateDescriptor extends V116DashboardDescriptorBase {

	/**
	 * Kept fixed so previously persisted template descriptors keep deserializing against this
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A user defined comment/description of a dashboard template.
	 */
	public String description;
}

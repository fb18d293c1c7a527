package com.melnevo.index.migration.v116_dashboards;

/**
 * The public project ID identifies a project on the outside of the system.
 */
public class V116PublicProjectId extends V116ProjectIdBase {

	/**
	 * Fixed so stored public IDs keep deserializing.
	 */
	private static final long serialVersionUID = 1L;

}

package com.melnevo.index.migration.v116_dashboards;

/**
 * The internal project ID is a wrapper for a melnevo internal ID.
 */
public class V116InternalProjectId extends V116ProjectIdBase {

	/**
	 * Fixed so stored internal IDs keep deserializing.
	 */
	private static final long serialVersionUID = 1L;

}

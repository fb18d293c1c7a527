package com.melnevo.index.migration.v116_dashboards;

import java.io.Serializable;

/**
 * Base class of the project IDs, wrapping the ID of a project.
 */
public abstract class V116ProjectIdBase implements Serializable {

	/**
	 * Fixed because subclasses of this class are serialized along with the projectId field.
	 */
	private static final long serialVersionUID = 1L;

	/** id of the project. */
	private String projectId;
}

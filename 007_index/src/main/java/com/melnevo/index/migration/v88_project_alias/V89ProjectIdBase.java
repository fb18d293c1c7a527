/*
 * Abstract serializable holder of one project id string, set once by subclasses through the
 * protected constructor.
 */
package com.melnevo.index.migration.v88_project_alias;

import java.io.Serializable;

/**
 * V88 version of model class.
 */
public abstract class V89ProjectIdBase implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String projectId;

	protected V89ProjectIdBase(String projectId) {
		this.projectId = projectId;
	}

}

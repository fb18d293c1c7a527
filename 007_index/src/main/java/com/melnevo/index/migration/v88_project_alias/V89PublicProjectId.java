/*
 * Public project id wrapper that passes its string unchanged to V89ProjectIdBase.
 */
package com.melnevo.index.migration.v88_project_alias;

/**
 * V88 version of model class.
 */
public class V89PublicProjectId extends V89ProjectIdBase {
	private static final long serialVersionUID = 1L;

	protected V89PublicProjectId(String projectId) {
		super(projectId);
	}
}

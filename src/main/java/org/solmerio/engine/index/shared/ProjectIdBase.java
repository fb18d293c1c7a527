package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * Base class of the project IDs ({@link PublicProjectId}, {@link InternalProjectId}), wrapping the ID string. The
 * string form ({@link #toString()}) is the ID itself.
 */
public abstract class ProjectIdBase implements Serializable {

	/** Fixed because the subclasses are serialized along with the {@link #projectId} field. */
	private static final long serialVersionUID = 1L;

	/** The ID of the project. */
	public final String projectId;

	/** Constructor. */
	protected ProjectIdBase(String projectId) {
		this.projectId = projectId;
	}

	/** Returns the ID. */
	@JsonValue
	@Override
	public String toString() {
		return projectId;
	}
}

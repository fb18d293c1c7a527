package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Identifies a project, either by its {@link InternalProjectId internal ID} (which never changes) or
 * by one of its {@link PublicProjectId public IDs} (the names users see, which can change). The
 * string form ({@link Object#toString()}) is the ID itself.
 */
public interface IProjectId {

	/** Returns whether this is an {@link InternalProjectId}. */
	boolean isInternal();

	/**
	 * Returns the project ID for the given string: an {@link InternalProjectId} if the string has the
	 * form of an internal ID (a UUID as created by {@link InternalProjectId#create()}), otherwise a
	 * {@link PublicProjectId}.
	 */
	@JsonCreator
	static IProjectId getInstance(String projectId) {
		if (InternalProjectId.hasInternalIdFormat(projectId)) {
			return new InternalProjectId(projectId);
		}
		return new PublicProjectId(projectId);
	}
}

package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A public ID of a project, i.e. an ID under which users, the UI and the API address the project. A
 * project can have several public IDs (the first one is its primary ID), and they can change.
 */
@IndexValueClass
public final class PublicProjectId implements IProjectId, Comparable<PublicProjectId>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Matches a character that is not allowed in a valid public project ID. */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("[^-_.a-zA-Z0-9]");

	/** The ID. */
	public final String projectId;

	/** Constructor. The ID is not validated, see {@link #isValidId(PublicProjectId)}. */
	@JsonCreator
	public PublicProjectId(String id) {
		this.projectId = id;
	}

	/** Returns the public project ID for the given string. */
	public static PublicProjectId of(String id) {
		return new PublicProjectId(id);
	}

	/** Returns the public project IDs for the given strings, in the same order. */
	public static List<PublicProjectId> of(Collection<String> ids) {
		return ids.stream().map(PublicProjectId::new).toList();
	}

	/**
	 * Returns whether the given ID is valid, i.e. non-empty and made only of alphanumeric characters,
	 * underscores, hyphens and dots.
	 */
	public static boolean isValidId(PublicProjectId projectId) {
		return !projectId.projectId.isEmpty()
				&& !PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX.matcher(projectId.projectId).find();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return false;
	}

	/** Returns the ID. */
	@JsonValue
	@Override
	public String toString() {
		return projectId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof PublicProjectId otherId && projectId.equals(otherId.projectId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return projectId.hashCode();
	}

	/** Orders by the ID string. */
	@Override
	public int compareTo(PublicProjectId other) {
		return projectId.compareTo(other.projectId);
	}
}

package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A public ID of a project, i.e. an ID under which users, the UI and the API address the project. A
 * project can have several public IDs (the first one is its primary ID), and they can change.
 */
@IndexValueClass
public final class PublicProjectId extends ProjectIdBase implements IProjectId, Comparable<PublicProjectId> {

	private static final long serialVersionUID = 1L;

	/** Matches a character that is not allowed in a valid public project ID. */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("[^-_.a-zA-Z0-9]");

	/** Constructor. The ID is not validated, see {@link #isValidId(PublicProjectId)}. */
	@JsonCreator
	public PublicProjectId(String id) {
		super(id);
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
		String id = projectId.toString();
		return !id.isEmpty() && !PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX.matcher(id).find();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof PublicProjectId otherId && toString().equals(otherId.toString());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** Orders by the ID string. */
	@Override
	public int compareTo(PublicProjectId other) {
		return toString().compareTo(other.toString());
	}
}

package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies a merge request (pull request) by the name of its repository and its number within that repository.
 * The string form is {@code repositoryName#id}, read back by {@link #fromString(String)}.
 */
@IndexValueClass(containedInBackup = true)
public final class MergeRequestIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator between repository name and id in the string form. */
	private static final char SEPARATOR = '#';

	/** The name (path) of the repository the merge request belongs to. */
	@JsonProperty("repositoryName")
	public final String repositoryName;

	/** The number of the merge request within its repository. */
	@JsonProperty("id")
	public final long id;

	/** Constructor. */
	@JsonCreator
	public MergeRequestIdentifier(@JsonProperty("repositoryName") String repositoryName, @JsonProperty("id") long id) {
		this.repositoryName = repositoryName;
		this.id = id;
	}

	/**
	 * Reads the string form {@code repositoryName#id} of {@link #toString()}. The id follows the last {@code #}, so
	 * repository names may contain {@code #}.
	 */
	public static MergeRequestIdentifier fromString(String identifier) {
		int separatorIndex = identifier.lastIndexOf(SEPARATOR);
		return new MergeRequestIdentifier(identifier.substring(0, separatorIndex),
				Long.parseLong(identifier.substring(separatorIndex + 1)));
	}

	/** Returns the name (path) of the repository. */
	public String repositoryPath() {
		return repositoryName;
	}

	/** Returns the number of the merge request within its repository. */
	public long id() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof MergeRequestIdentifier otherIdentifier && id == otherIdentifier.id
				&& repositoryName.equals(otherIdentifier.repositoryName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(repositoryName, id);
	}

	/** Returns {@code repositoryName#id}. */
	@Override
	public String toString() {
		return repositoryName + SEPARATOR + id;
	}
}

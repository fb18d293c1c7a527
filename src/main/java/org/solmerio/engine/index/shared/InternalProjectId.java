package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The internal ID of a project, a random UUID assigned when the project is created. Unlike the
 * {@link PublicProjectId public IDs} it never changes, so it is used to store project data.
 */
@IndexValueClass
public final class InternalProjectId implements IProjectId, Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID. */
	private final String id;

	/** Constructor. */
	@JsonCreator
	public InternalProjectId(String id) {
		this.id = id;
	}

	/** Creates a new, random internal project ID. */
	public static InternalProjectId create() {
		return new InternalProjectId(UUID.randomUUID().toString());
	}

	/** Returns whether the given string has the form of an ID created by {@link #create()}. */
	static boolean hasInternalIdFormat(String id) {
		try {
			return UUID.fromString(id).toString().equals(id);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return true;
	}

	/** Returns the ID. */
	@JsonValue
	@Override
	public String toString() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof InternalProjectId otherId && id.equals(otherId.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}

package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The internal ID of a project, a random UUID assigned when the project is created. Unlike the
 * {@link PublicProjectId public IDs} it never changes, so it is used to store project data.
 */
@IndexValueClass
public final class InternalProjectId extends ProjectIdBase implements IProjectId {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public InternalProjectId(String id) {
		super(id);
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

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof InternalProjectId otherId && toString().equals(otherId.toString());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}

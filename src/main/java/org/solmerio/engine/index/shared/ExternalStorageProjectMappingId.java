package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The ID under which a project's data is stored in an external storage backend: a random UUID
 * assigned when the project is created, independent of the project's other IDs.
 */
@IndexValueClass
public final class ExternalStorageProjectMappingId implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID. */
	private final String id;

	/** Constructor. */
	@JsonCreator
	public ExternalStorageProjectMappingId(String id) {
		this.id = id;
	}

	/** Creates a new, random ID. */
	public static ExternalStorageProjectMappingId create() {
		return new ExternalStorageProjectMappingId(UUID.randomUUID().toString());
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
		return other instanceof ExternalStorageProjectMappingId otherId && id.equals(otherId.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}

package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies a method by the uniform path of its file and a numeric id that is unique within that
 * file. The id stays the same while the method moves within the file, so it can be used to track
 * methods (e.g. their covering tests) across commits.
 */
@IndexValueClass
public final class MethodId implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #uniformPath}. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The name of the JSON property holding {@link #id}. */
	private static final String ID_PROPERTY = "id";

	/** The uniform path of the file containing the method. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** The id of the method within its file. */
	@JsonProperty(ID_PROPERTY)
	private final int id;

	/** Constructor. */
	@JsonCreator
	public MethodId(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath, @JsonProperty(ID_PROPERTY) int id) {
		this.uniformPath = uniformPath;
		this.id = id;
	}

	/** Returns the uniform path of the file containing the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the id of the method within its file. */
	public int getId() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MethodId methodId)) {
			return false;
		}
		return id == methodId.id && uniformPath.equals(methodId.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, id);
	}

	/** Returns the uniform path and the id, separated by a colon. */
	@Override
	public String toString() {
		return uniformPath + ":" + id;
	}
}

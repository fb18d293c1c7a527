package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The location of a finding that covers a whole element (file), identified by its uniform path.
 * Subclasses narrow the location down within the element.
 */
@IndexValueClass
public class ElementLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #uniformPath}. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The uniform path of the element. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Constructor. */
	@JsonCreator
	public ElementLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns a readable description of the location. For a whole element this is its uniform path;
	 * subclasses append the position within the element.
	 */
	public String toLocationString() {
		return uniformPath;
	}

	/** Returns {@link #toLocationString()}. */
	@Override
	public String toString() {
		return toLocationString();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		return uniformPath.equals(((ElementLocation) other).uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(getClass(), uniformPath);
	}
}

package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information about a dependency between types.
 */
@IndexValueClass
public class TypeDependencyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected static final String TO_PROPERTY = "to";
	protected static final String FROM_PROPERTY = "from";
	protected static final String TO_PATH_PROPERTY = "toPath";
	protected static final String FROM_PATH_PROPERTY = "fromPath";

	/** Source type of the dependency. */
	@JsonProperty(FROM_PROPERTY)
	private final String from;

	/** Target type of the dependency. */
	@JsonProperty(TO_PROPERTY)
	private final String to;

	/** Path to the from element name, i.e., the path to the from file. */
	@JsonProperty(FROM_PATH_PROPERTY)
	private final String fromPath;

	/** Path to the to element name, i.e., the path to the to file. */
	@JsonProperty(TO_PATH_PROPERTY)
	private final String toPath;

	/** Creates a new dependency with the given from and to types. */
	@JsonCreator
	public TypeDependencyInfo(@JsonProperty(FROM_PROPERTY) String from, @JsonProperty(TO_PROPERTY) String to,
							  @JsonProperty(FROM_PATH_PROPERTY) String fromPath, @JsonProperty(TO_PATH_PROPERTY) String toPath) {
		// Only the type names are required; a missing path is replaced by the type name below.
		CCSMAssert.isNotNull(from);
		CCSMAssert.isNotNull(to);

		this.from = from;
		this.to = to;
		// A null path falls back to the type name, so for example from "a.B" with no fromPath
		// gives fromPath "a.B". Paths are then never null, and two dependencies with the same
		// types and null paths compare equal.
		this.fromPath = Optional.ofNullable(fromPath).orElse(from);
		this.toPath = Optional.ofNullable(toPath).orElse(to);
	}

	/**
	 * Returns the to type.
	 */
	public String getTo() {
		return to;
	}

	/**
	 * Return the path to the "to" element, i.e., the path to the to file.
	 */
	public String getToPath() {
		return toPath;
	}

	/**
	 * Returns the from type.
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Return the path to the "from" element, i.e., the path to the from file.
	 */
	public String getFromPath() {
		return fromPath;
	}

	@Override
	public String toString() {
		// Example output: "a.B -> c.D (a/B.java -> c/D.java)".
		return from + " -> " + to + " (" + fromPath + " -> " + toPath + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact class is compared, so a subclass instance never equals a TypeDependencyInfo
		// even with equal fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TypeDependencyInfo that = (TypeDependencyInfo) o;
		return Objects.equals(from, that.from)
				&& Objects.equals(to, that.to)
				&& Objects.equals(fromPath, that.fromPath)
				&& Objects.equals(toPath, that.toPath);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal dependencies hash alike in index sets and
		// maps.
		return Objects.hash(from, to, fromPath, toPath);
	}
}

package com.melnevo.index.architecture.assessment.shared;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/**
 * A dependency from a source type (or file) to a target type (or file). Equal source and target
 * make equal dependencies, so instances serve as set and map keys.
 */
public class TypeDependency implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The type that depends on {@link #target}. */
	private final String source;

	/** The type {@link #source} depends on. */
	private final String target;

	/** Constructor. */
	public TypeDependency(String source, String target) {
		this.source = source;
		this.target = target;
	}

	/** Returns the depending type. */
	public String getSource() {
		return source;
	}

	/** Returns the type depended on. */
	public String getTarget() {
		return target;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TypeDependency other && source.equals(other.source) && target.equals(other.target);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, target);
	}

	@Override
	public String toString() {
		return source + " -> " + target;
	}
}

package com.melnevo.core.cdi;

import jakarta.annotation.Priority;
import jakarta.enterprise.util.AnnotationLiteral;

/** Implementation of the {@link jakarta.annotation.Priority} annotation for programmatic usage. */
final class PriorityLiteral extends AnnotationLiteral<Priority> implements Priority {
	/** See {@link Serializable}. */
	private static final long serialVersionUID = 1L;
	/**
	 * Any int is accepted here, including negative values; the value is stored as given.
	 */
	private final int value;

	/** Hidden constructor for factory. */
	private PriorityLiteral(int value) {
		this.value = value;
	}

	/** Creates priority annotation with the given value. */
	public static PriorityLiteral of(int value) {
		// Every call creates a new literal, but AnnotationLiteral equality compares values, so two
		// literals with the same number are equal.
		return new PriorityLiteral(value);
	}

	@Override
	public int value() {
		return value;
	}
}

package org.solmerio.engine.core.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * A named value that starts with a default and can be assigned explicitly at most once. A second assignment fails,
 * which catches a setting that is configured twice.
 *
 * @param <T> the type of the value.
 */
public final class AssignOnceValue<T extends @Nullable Object> implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";
	private static final String VALUE_PROPERTY = "value";
	private static final String ASSIGNED_PROPERTY = "assigned";

	/** The name of the value, used in error messages. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The current value: the default until it is assigned. */
	@JsonProperty(VALUE_PROPERTY)
	private T value;

	/** Whether the value was assigned explicitly. */
	@JsonProperty(ASSIGNED_PROPERTY)
	private boolean assigned;

	/** Creates a value with the given name and a {@code null} default. */
	@SuppressWarnings("unchecked")
	public AssignOnceValue(String name) {
		this(name, (T) null);
	}

	/** Creates a value with the given name and default. */
	public AssignOnceValue(String name, T defaultValue) {
		this(name, defaultValue, false);
	}

	@JsonCreator
	private AssignOnceValue(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(VALUE_PROPERTY) T value,
			@JsonProperty(ASSIGNED_PROPERTY) boolean assigned) {
		this.name = name;
		this.value = value;
		this.assigned = assigned;
	}

	/** Returns the assigned value or, if none was assigned, the default. */
	public T get() {
		return value;
	}

	/**
	 * Assigns the value.
	 *
	 * @throws IllegalStateException if the value was assigned before.
	 */
	public void set(T value) {
		if (assigned) {
			throw new IllegalStateException("The value of " + name + " was already assigned");
		}
		this.value = value;
		assigned = true;
	}

	/** Returns an independent copy with the same name, value and assignment state. */
	public AssignOnceValue<T> copy() {
		return new AssignOnceValue<>(name, value, assigned);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}

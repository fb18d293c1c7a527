package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of two values that cannot be changed through this class. Equality and hash code are based on both values.
 *
 * @param <S>
 *            type of the first value.
 * @param <T>
 *            type of the second value.
 */
public class ImmutablePair<S, T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first value. */
	@JsonProperty("first")
	protected S first;

	/** The second value. */
	@JsonProperty("second")
	protected T second;

	/** Constructor. */
	@JsonCreator
	public ImmutablePair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ImmutablePair<?, ?> other)) {
			return false;
		}
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(first) * 31 + Objects.hashCode(second);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}

package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pair of two values whose values can be replaced.
 *
 * @param <S>
 *            type of the first value.
 * @param <T>
 *            type of the second value.
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public Pair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		super(first, second);
	}

	/** Copy constructor. */
	public Pair(ImmutablePair<? extends S, ? extends T> other) {
		super(other.getFirst(), other.getSecond());
	}

	/** Creates a new pair (convenience for type inference). */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Sets the first value. */
	public void setFirst(S first) {
		this.first = first;
	}

	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}
}

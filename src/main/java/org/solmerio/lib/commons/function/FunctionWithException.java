package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Function} whose operation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies this function to the given argument. */
	R apply(T t) throws E;

	/** Returns a function that always returns its input argument. */
	static <T, E extends Exception> FunctionWithException<T, T, E> identity() {
		return t -> t;
	}
}

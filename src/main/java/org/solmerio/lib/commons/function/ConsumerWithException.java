package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Consumer} whose operation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

	/** Performs this operation on the given argument. */
	void accept(T t) throws E;
}

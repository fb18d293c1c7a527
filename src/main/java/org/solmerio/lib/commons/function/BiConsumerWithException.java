package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.BiConsumer} whose operation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface BiConsumerWithException<T, U, E extends Exception> {

	/** Performs this operation on the given arguments. */
	void accept(T t, U u) throws E;
}

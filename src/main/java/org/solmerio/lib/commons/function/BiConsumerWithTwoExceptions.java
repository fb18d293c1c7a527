package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.BiConsumer} whose operation may throw the checked exceptions {@code E1} and {@code E2}.
 */
@FunctionalInterface
public interface BiConsumerWithTwoExceptions<T, U, E1 extends Exception, E2 extends Exception> {

	/** Performs this operation on the given arguments. */
	void accept(T t, U u) throws E1, E2;
}

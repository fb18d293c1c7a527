package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Consumer} whose operation may throw the checked exceptions {@code E1} and {@code E2}.
 */
@FunctionalInterface
public interface ConsumerWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

	/** Performs this operation on the given argument. */
	void accept(T t) throws E1, E2;
}

package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.BiPredicate} whose evaluation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface BiPredicateWithException<T, U, E extends Exception> {

	/** Evaluates this predicate on the given arguments. */
	boolean test(T t, U u) throws E;
}

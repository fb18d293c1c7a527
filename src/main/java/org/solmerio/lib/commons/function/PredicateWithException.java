package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Predicate} whose evaluation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface PredicateWithException<T, E extends Exception> {

	/** Evaluates this predicate on the given argument. */
	boolean test(T t) throws E;
}

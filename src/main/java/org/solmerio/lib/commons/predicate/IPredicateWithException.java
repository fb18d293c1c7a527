package org.solmerio.lib.commons.predicate;

/**
 * A predicate whose evaluation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface IPredicateWithException<T, E extends Exception> {

	/** Evaluates this predicate on the given argument. */
	boolean test(T t) throws E;
}

package org.solmerio.lib.commons.factory;

/**
 * Creates objects of type {@code T}; creation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface IFactory<T, E extends Exception> {

	/** Creates a new object. */
	T create() throws E;
}

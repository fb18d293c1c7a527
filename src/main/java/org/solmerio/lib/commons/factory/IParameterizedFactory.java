package org.solmerio.lib.commons.factory;

/**
 * Creates objects of type {@code T} from a parameter of type {@code P}; creation may throw the checked exception
 * {@code E}.
 */
@FunctionalInterface
public interface IParameterizedFactory<T, P, E extends Exception> {

	/** Creates a new object for the given parameter. */
	T create(P parameter) throws E;
}

package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Supplier} whose operation may throw the checked exceptions {@code E1} and {@code E2}.
 */
@FunctionalInterface
public interface SupplierWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

	/** Gets a result. */
	T get() throws E1, E2;
}

package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Supplier} whose operation may throw the checked exception {@code E}.
 */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception> {

	/** Gets a result. */
	T get() throws E;

	/**
	 * Returns a supplier that calls the given delegate on its first successful {@link #get()} only and returns the
	 * same value afterwards. If the delegate throws, nothing is cached and the next call tries again. Thread-safe.
	 */
	static <T, E extends Exception> SupplierWithException<T, E> memoize(SupplierWithException<T, E> delegate) {
		return new SupplierWithException<>() {

			/** Whether {@link #value} has been computed. */
			private volatile boolean initialized;

			/** The cached value, valid once {@link #initialized} is set. */
			private T value;

			@Override
			public T get() throws E {
				if (!initialized) {
					synchronized (this) {
						if (!initialized) {
							value = delegate.get();
							initialized = true;
						}
					}
				}
				return value;
			}
		};
	}
}

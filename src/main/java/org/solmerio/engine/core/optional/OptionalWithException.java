package org.solmerio.engine.core.optional;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * A container that may hold a value, like {@link Optional}, whose operations accept functions and suppliers that throw
 * checked exceptions. The exception of such a function reaches the caller of the operation.
 */
public final class OptionalWithException<T> {

	/** The value or <code>null</code> if this is empty. */
	private final @Nullable T value;

	private OptionalWithException(@Nullable T value) {
		this.value = value;
	}

	/** Returns an {@link OptionalWithException} holding the value of the given {@link Optional}, if any. */
	public static <T> OptionalWithException<T> ofOptional(Optional<? extends T> optional) {
		return new OptionalWithException<>(optional.orElse(null));
	}

	/**
	 * Applies the given mapper to the value, if present, and returns its result. Returns an empty
	 * {@link OptionalWithException} without calling the mapper if this is empty.
	 */
	public <U, E extends Exception> OptionalWithException<U> flatMapWithException(
			FunctionWithException<? super T, ? extends Optional<? extends U>, E> mapper) throws E {
		if (value == null) {
			return new OptionalWithException<>(null);
		}
		return ofOptional(mapper.apply(value));
	}

	/**
	 * Returns an {@link Optional} with the value, if present, or otherwise the {@link Optional} produced by the given
	 * supplier. The supplier is only called if this is empty.
	 */
	public <E extends Exception> Optional<T> or(SupplierWithException<? extends Optional<? extends T>, E> supplier)
			throws E {
		if (value != null) {
			return Optional.of(value);
		}
		return supplier.get().map(otherValue -> otherValue);
	}
}

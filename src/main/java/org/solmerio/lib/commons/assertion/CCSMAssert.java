package org.solmerio.lib.commons.assertion;

import java.util.Collection;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Assertions for conditions that must hold unless there is a programming error. A violated assertion throws an
 * {@link AssertionError}, which ordinary exception handlers ({@code catch (Exception e)}) do not catch. Messages can
 * be passed as {@link Supplier} so that expensive messages are only built when the assertion fails.
 */
public class CCSMAssert {

	private CCSMAssert() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Throws an {@link AssertionError} if the condition is not met. */
	public static void isTrue(boolean condition) {
		isTrue(condition, "Assertion failed: expected condition to be true");
	}

	/** Throws an {@link AssertionError} with the given message if the condition is not met. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/** Throws an {@link AssertionError} with the supplied message if the condition is not met. */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		if (!condition) {
			throw new AssertionError(messageSupplier.get());
		}
	}

	/** Throws an {@link AssertionError} if the condition is met. */
	public static void isFalse(boolean condition) {
		isTrue(!condition, "Assertion failed: expected condition to be false");
	}

	/** Throws an {@link AssertionError} with the given message if the condition is met. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Throws an {@link AssertionError} with the supplied message if the condition is met. */
	public static void isFalse(boolean condition, Supplier<String> messageSupplier) {
		isTrue(!condition, messageSupplier);
	}

	/** Throws an {@link AssertionError} if the object is {@code null}. */
	public static void isNotNull(@Nullable Object object) {
		isNotNull(object, "Expected object to be not null");
	}

	/** Throws an {@link AssertionError} with the given message if the object is {@code null}. */
	public static void isNotNull(@Nullable Object object, String message) {
		isTrue(object != null, message);
	}

	/** Throws an {@link AssertionError} with the supplied message if the object is {@code null}. */
	public static void isNotNull(@Nullable Object object, Supplier<String> messageSupplier) {
		isTrue(object != null, messageSupplier);
	}

	/** Throws an {@link AssertionError} with the given message if the string is {@code null} or empty. */
	public static void isNotEmpty(@Nullable String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Throws an {@link AssertionError} with the supplied message if the string is {@code null} or empty. */
	public static void isNotEmpty(@Nullable String string, Supplier<String> messageSupplier) {
		isTrue(string != null && !string.isEmpty(), messageSupplier);
	}

	/** Throws an {@link AssertionError} with the given message if the collection is {@code null} or empty. */
	public static void isNotEmpty(@Nullable Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Throws an {@link AssertionError} with the supplied message if the collection is {@code null} or empty. */
	public static void isNotEmpty(@Nullable Collection<?> collection, Supplier<String> messageSupplier) {
		isTrue(collection != null && !collection.isEmpty(), messageSupplier);
	}

	/** Throws an {@link AssertionError} if the object is not an instance of the given type (or is {@code null}). */
	public static void isInstanceOf(@Nullable Object object, Class<?> type) {
		isTrue(type.isInstance(object), () -> "Expected an instance of " + type.getName() + " but got "
				+ (object == null ? "null" : "an instance of " + object.getClass().getName()));
	}

	/**
	 * Casts the object to the given type. Throws an {@link AssertionError} if the object is not an instance of it
	 * (or is {@code null}).
	 */
	public static <T> T checkedCast(@Nullable Object object, Class<T> type) {
		isInstanceOf(object, type);
		return type.cast(object);
	}

	/**
	 * Always throws an {@link AssertionError} with the given message. The generic return type allows
	 * {@code return CCSMAssert.fail(...)} in methods of any return type; the method never returns.
	 */
	public static <T> T fail(String message) {
		throw new AssertionError(message);
	}

	/** Always throws an {@link AssertionError} with the given message and cause; the method never returns. */
	public static <T> T fail(String message, @Nullable Throwable cause) {
		throw new AssertionError(message, cause);
	}
}

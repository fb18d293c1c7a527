package org.solmerio.lib.commons.lang;

import java.util.Comparator;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for arbitrary objects.
 */
public class ObjectUtils {

	private ObjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the given object if it is not {@code null}, otherwise throws the supplied exception. */
	public static <T, X extends Throwable> T requireNonNullElseThrow(@Nullable T object,
			Supplier<? extends X> exceptionSupplier) throws X {
		if (object == null) {
			throw exceptionSupplier.get();
		}
		return object;
	}

	/** Compares the two objects by their natural ordering, where {@code null} is smaller than any other value. */
	public static <T extends Comparable<? super T>> int compareNullSafe(@Nullable T object1, @Nullable T object2) {
		return Comparator.nullsFirst(Comparator.<T> naturalOrder()).compare(object1, object2);
	}
}

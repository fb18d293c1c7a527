package com.melnevo.core.analysis;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Marker interface for delta classes of {@link IStorageIndex}es. Implementing this interface allows for a
 * more type-safe handling of deltas compared to using {@link KeyDelta} or {@link IndexDelta}.
 * <p>
 * Implementing classes <strong>MUST</strong> include a non-private static factory method {@code empty} which returns
 * an empty delta.
 * <p>
 * The {@link IStorageIndex} should also implement the generic interface {@link IDeltaTranslatingIndex} with the
 * specific subtype of {@link IIndexDelta}.
 */
@IndexValueClass
public interface IIndexDelta extends Serializable {

	/** Whether this delta does not contain any elements. */
	default boolean isEmpty() {
		// Based only on size, so an implementation only has to define size for this check to be
		// correct.
		return this.size() == 0;
	}

	/**
	 * The number of elements the delta holds.
	 */
	int size();

	/**
	 * Splits the delta into multiple smaller delta parts.
	 *
	 * @param partCountHint
	 * 		the desired number of parts to return
	 * @return the split delta parts
	 * @see #combine(Collection)
	 */
	List<? extends IIndexDelta> split(int partCountHint);

	/**
	 * Combines this and the given deltas into one new output delta.
	 */
	IIndexDelta combine(Collection<? extends IIndexDelta> others);

	/**
	 * Kept only for old callers; combine is the method to use.
	 */
	@Deprecated
	default IIndexDelta aggregate(Collection<? extends IIndexDelta> others) {
		return combine(others);
	}

	/**
	 * Combines the given non-empty list of deltas into one: the first delta combined with the rest, or the single
	 * delta itself.
	 */
	static IIndexDelta combineAll(List<? extends IIndexDelta> deltas) {
		if (deltas.isEmpty()) {
			throw new IllegalArgumentException("Cannot combine an empty list of deltas");
		}
		if (deltas.size() == 1) {
			return deltas.getFirst();
		}
		return deltas.getFirst().combine(deltas.subList(1, deltas.size()));
	}

	/**
	 * Returns this delta as an {@link IndexDelta} of strings.
	 */
	IndexDelta<String> asLogDelta();

	/**
	 * Creates an empty delta of the given type by invoking its static factory method {@code empty}.
	 */
	static <T extends IIndexDelta> @NonNull T empty(Class<T> deltaType) {
		// The factory must be declared on deltaType itself, not inherited, take no arguments and
		// return exactly deltaType; the first match found is used.
		Method factory = Arrays.stream(deltaType.getDeclaredMethods()).filter(method -> "empty".equals(method.getName()))
				.filter(method -> Modifier.isStatic(method.getModifiers()))
				.filter(method -> !Modifier.isPrivate(method.getModifiers()))
				.filter(method -> method.getParameterCount() == 0)
				.filter(method -> method.getReturnType().equals(deltaType))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"Delta type %s has no non-private static factory method 'empty'".formatted(deltaType)));
		try {
			// Invoked with a null receiver, which works because only static methods pass the
			// filter above.
			T emptyDelta = (T) deltaType.cast(factory.invoke(null));
			// A factory returning null or a filled delta breaks the contract, so it fails fast
			// instead of handing out wrong empties.
			if (emptyDelta == null) {
				throw new IllegalStateException("Factory method '%s' returned null".formatted(factory));
			} else if (!emptyDelta.isEmpty()) {
				throw new IllegalStateException("Factory method '%s' returned a non-empty delta".formatted(factory));
			} else {
				return emptyDelta;
			}
		} catch (ReflectiveOperationException e) {
			// Also covers exceptions thrown by the factory itself, which arrive wrapped in an
			// InvocationTargetException.
			throw new IllegalStateException("Could not create empty delta for type: " + deltaType, e);
		}
	}

}

package org.solmerio.engine.commons.util.canonical;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

/**
 * Marks a collection property whose elements are written in a fixed order when serialized to JSON,
 * so equal contents always give the same JSON regardless of the collection's iteration order. The
 * Java value itself is not reordered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface CanonicalJson {

	/** How the elements of the collection are ordered. */
	OrderBy ordering();

	/**
	 * Defines the order of the elements: either by a {@link #comparator()} or by the values of the
	 * given element {@link #properties()}, compared in turn. Exactly one of the two must be given.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({})
	@interface OrderBy {

		/**
		 * The comparator class, which needs a non-private no-argument constructor.
		 * {@link NoComparator} (the default) means none is given.
		 */
		@SuppressWarnings("rawtypes")
		Class<? extends Comparator> comparator() default NoComparator.class;

		/** The names of the JSON properties of the elements to order by, the first one first. */
		String[] properties() default {};

		/** Marker for "no comparator given"; never used for comparing. */
		final class NoComparator implements Comparator<Object> {

			private NoComparator() {
				throw new UnsupportedOperationException("NoComparator only marks a missing comparator");
			}

			/** Not supported, as instances are never created. */
			@Override
			public int compare(Object o1, Object o2) {
				throw new UnsupportedOperationException("NoComparator only marks a missing comparator");
			}
		}

		/** Orders elements by their natural order. */
		final class NaturalOrdering<T extends Comparable<T>> implements Comparator<T> {

			/** {@inheritDoc} */
			@Override
			public int compare(T o1, T o2) {
				return o1.compareTo(o2);
			}
		}
	}
}

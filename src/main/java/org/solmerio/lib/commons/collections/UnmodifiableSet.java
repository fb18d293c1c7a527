package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

/**
 * A set that cannot be changed through this interface: all modifying methods throw an
 * {@link UnsupportedOperationException}. It may still be a view of a set that is changed elsewhere.
 *
 * @param <E>
 *            the element type.
 */
@JsonDeserialize(as = UnmodifiableSetImpl.class)
public interface UnmodifiableSet<E> extends UnmodifiableCollection<E>, Set<E> {

	/** Returns an unmodifiable view of the given set. */
	static <E> UnmodifiableSet<E> of(Set<? extends E> set) {
		return CollectionUtils.asUnmodifiable(set);
	}
}

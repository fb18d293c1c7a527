package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.SortedSet;

/**
 * A sorted set that cannot be changed through this interface: all modifying methods throw an
 * {@link UnsupportedOperationException}. It may still be a view of a set that is changed elsewhere.
 *
 * @param <E>
 *            the element type.
 */
@JsonDeserialize(as = UnmodifiableSortedSetImpl.class)
public interface UnmodifiableSortedSet<E> extends UnmodifiableSequencedSet<E>, SortedSet<E> {

	/** {@inheritDoc} */
	@Override
	UnmodifiableSortedSet<E> subSet(E fromElement, E toElement);

	/** {@inheritDoc} */
	@Override
	UnmodifiableSortedSet<E> headSet(E toElement);

	/** {@inheritDoc} */
	@Override
	UnmodifiableSortedSet<E> tailSet(E fromElement);

	/** {@inheritDoc} */
	@Override
	UnmodifiableSortedSet<E> reversed();
}

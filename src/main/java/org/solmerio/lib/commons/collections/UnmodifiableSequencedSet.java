package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.SequencedSet;

/**
 * A sequenced set that cannot be changed through this interface: all modifying methods throw an
 * {@link UnsupportedOperationException}. It may still be a view of a set that is changed elsewhere.
 *
 * @param <E>
 *            the element type.
 */
@JsonDeserialize(as = UnmodifiableSequencedSetImpl.class)
public interface UnmodifiableSequencedSet<E> extends UnmodifiableSet<E>, SequencedSet<E> {

	/** {@inheritDoc} */
	@Override
	UnmodifiableSequencedSet<E> reversed();
}

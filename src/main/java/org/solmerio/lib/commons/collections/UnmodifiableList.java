package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * A list that cannot be changed through this interface: all modifying methods throw an
 * {@link UnsupportedOperationException}. It may still be a view of a list that is changed elsewhere.
 *
 * @param <E>
 *            the element type.
 */
@JsonDeserialize(as = UnmodifiableListImpl.class)
public interface UnmodifiableList<E> extends UnmodifiableCollection<E>, List<E> {

	/** Returns an unmodifiable view of the given list. */
	static <E> UnmodifiableList<E> of(List<? extends E> list) {
		return CollectionUtils.asUnmodifiable(list);
	}

	/** {@inheritDoc} */
	@Override
	UnmodifiableList<E> subList(int fromIndex, int toIndex);

	/** {@inheritDoc} */
	@Override
	UnmodifiableList<E> reversed();
}

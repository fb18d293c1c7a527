package org.solmerio.lib.commons.collections;

import java.util.Iterator;

/**
 * Iterator wrapper that forbids {@link #remove()}.
 *
 * @param <E>
 *            the element type.
 */
public class UnmodifiableIterator<E> implements Iterator<E> {

	/** The wrapped iterator. */
	private final Iterator<? extends E> iterator;

	/** Constructor. */
	public UnmodifiableIterator(Iterator<? extends E> iterator) {
		this.iterator = iterator;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	/** {@inheritDoc} */
	@Override
	public E next() {
		return iterator.next();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}

package org.solmerio.lib.commons.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator wrapper that can return the next element without consuming it.
 *
 * @param <E>
 *            the element type.
 */
public class IteratorWithNextValuePeek<E> implements Iterator<E> {

	/** The wrapped iterator. */
	private final Iterator<? extends E> iterator;

	/** The next element, taken from the wrapped iterator in advance. */
	private E nextValue;

	/** Whether {@link #nextValue} holds an element. */
	private boolean hasNextValue;

	/** Constructor. */
	public IteratorWithNextValuePeek(Iterator<? extends E> iterator) {
		this.iterator = iterator;
		advance();
	}

	/** Takes the next element of the wrapped iterator in advance. */
	private void advance() {
		hasNextValue = iterator.hasNext();
		nextValue = hasNextValue ? iterator.next() : null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return hasNextValue;
	}

	/** Returns the next element without consuming it. */
	public E peek() {
		if (!hasNextValue) {
			throw new NoSuchElementException();
		}
		return nextValue;
	}

	/** {@inheritDoc} */
	@Override
	public E next() {
		E result = peek();
		advance();
		return result;
	}
}

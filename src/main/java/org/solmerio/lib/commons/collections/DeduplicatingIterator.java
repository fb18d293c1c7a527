package org.solmerio.lib.commons.collections;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;
import java.util.Objects;

/**
 * Iterator wrapper that skips elements equal to the element returned before them, so each run of equal adjacent
 * elements is returned once. For a sorted iterator this removes all duplicates.
 *
 * @param <E>
 *            the element type.
 */
public class DeduplicatingIterator<E> extends AbstractIterator<E> {

	/** The wrapped iterator. */
	private final Iterator<? extends E> iterator;

	/** The element returned last. */
	private E previous;

	/** Whether an element was returned yet. */
	private boolean hasPrevious;

	/** Constructor. */
	public DeduplicatingIterator(Iterator<? extends E> iterator) {
		this.iterator = iterator;
	}

	/** {@inheritDoc} */
	@Override
	protected E computeNext() {
		while (iterator.hasNext()) {
			E next = iterator.next();
			if (!hasPrevious || !Objects.equals(previous, next)) {
				hasPrevious = true;
				previous = next;
				return next;
			}
		}
		return endOfData();
	}
}

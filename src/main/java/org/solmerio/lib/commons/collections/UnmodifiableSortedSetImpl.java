package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ForwardingSortedSet;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.function.Predicate;

/**
 * Read-only view of a {@link SortedSet}. Modifying methods throw an {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            the element type.
 */
public class UnmodifiableSortedSetImpl<E> extends ForwardingSortedSet<E>
		implements UnmodifiableSortedSet<E>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped set. */
	private final SortedSet<E> sortedSet;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public UnmodifiableSortedSetImpl(SortedSet<? extends E> sortedSet) {
		this.sortedSet = (SortedSet<E>) sortedSet;
	}

	/** {@inheritDoc} */
	@Override
	protected SortedSet<E> delegate() {
		return sortedSet;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return new UnmodifiableIterator<>(sortedSet.iterator());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedSet<E> subSet(E fromElement, E toElement) {
		return new UnmodifiableSortedSetImpl<>(sortedSet.subSet(fromElement, toElement));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedSet<E> headSet(E toElement) {
		return new UnmodifiableSortedSetImpl<>(sortedSet.headSet(toElement));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedSet<E> tailSet(E fromElement) {
		return new UnmodifiableSortedSetImpl<>(sortedSet.tailSet(fromElement));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSortedSet<E> reversed() {
		return new UnmodifiableSortedSetImpl<>(sortedSet.reversed());
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean add(E element) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean addAll(Collection<? extends E> elements) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean remove(Object object) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean removeAll(Collection<?> elements) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean retainAll(Collection<?> elements) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
}

package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.Lists;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Read-only view of a {@link List}. Modifying methods throw an {@link UnsupportedOperationException}. Lists with
 * {@link RandomAccess} are wrapped in an {@link UnmodifiableRandomAccessListImpl} instead (see {@link #wrap(List)}).
 *
 * @param <E>
 *            the element type.
 */
public class UnmodifiableListImpl<E> extends ForwardingList<E> implements UnmodifiableList<E>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped list. */
	private final List<E> list;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public UnmodifiableListImpl(List<? extends E> list) {
		this.list = (List<E>) list;
	}

	/**
	 * Wraps the given list, keeping the {@link RandomAccess} marker of the list.
	 */
	/* package */ static <E> UnmodifiableList<E> wrap(List<? extends E> list) {
		if (list instanceof RandomAccess) {
			return new UnmodifiableRandomAccessListImpl<>(list);
		}
		return new UnmodifiableListImpl<>(list);
	}

	/** {@inheritDoc} */
	@Override
	protected List<E> delegate() {
		return list;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return new UnmodifiableIterator<>(list.iterator());
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator() {
		return Collections.unmodifiableList(list).listIterator();
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator(int index) {
		return Collections.unmodifiableList(list).listIterator(index);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		return wrap(list.subList(fromIndex, toIndex));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<E> reversed() {
		return wrap(Lists.reverse(list));
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean add(E element) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean addAll(Collection<? extends E> elements) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean addAll(int index, Collection<? extends E> elements) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public boolean remove(Object object) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public E remove(int index) {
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
	public void replaceAll(UnaryOperator<E> operator) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void sort(Comparator<? super E> comparator) {
		throw new UnsupportedOperationException();
	}

	/** Throws an {@link UnsupportedOperationException}. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
}

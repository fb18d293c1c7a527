package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ForwardingCollection;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Read-only view of a {@link Collection}. Modifying methods throw an {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            the element type.
 */
public class UnmodifiableCollectionImpl<E> extends ForwardingCollection<E>
		implements UnmodifiableCollection<E>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped collection. */
	private final Collection<E> collection;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public UnmodifiableCollectionImpl(Collection<? extends E> collection) {
		this.collection = (Collection<E>) collection;
	}

	/** {@inheritDoc} */
	@Override
	protected Collection<E> delegate() {
		return collection;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return new UnmodifiableIterator<>(collection.iterator());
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

package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ForwardingSet;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Read-only view of a {@link Set}. Modifying methods throw an {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            the element type.
 */
public class UnmodifiableSetImpl<E> extends ForwardingSet<E>
		implements UnmodifiableSet<E>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped set. */
	private final Set<E> set;

	/** Constructor. */
	@SuppressWarnings("unchecked")
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public UnmodifiableSetImpl(Set<? extends E> set) {
		this.set = (Set<E>) set;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<E> delegate() {
		return set;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return new UnmodifiableIterator<>(set.iterator());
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

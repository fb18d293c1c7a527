package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Set that compares its elements by identity instead of equality.
 *
 * @param <E>
 *            the element type.
 */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The elements. */
	private final Set<E> elements = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Constructor. */
	public IdentityHashSet() {
	}

	/** Constructor with the given elements. */
	public IdentityHashSet(Collection<? extends E> elements) {
		addAll(elements);
	}

	/** {@inheritDoc} */
	@Override
	public boolean add(E element) {
		return elements.add(element);
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object object) {
		return elements.contains(object);
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object object) {
		return elements.remove(object);
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		elements.clear();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return elements.size();
	}

	/** Returns a shallow copy of this set: a new identity set holding the same elements. */
	@Override
	public IdentityHashSet<E> clone() {
		return new IdentityHashSet<>(this);
	}
}

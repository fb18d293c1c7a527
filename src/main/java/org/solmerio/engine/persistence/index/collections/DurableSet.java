package org.solmerio.engine.persistence.index.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A set held in memory of which each change is written through to the store of its {@link DurableCollectionIndex}, so
 * it survives restarts. Iteration is in insertion order. A failing write throws an {@link IllegalStateException}; the
 * in-memory content keeps the change.
 */
public class DurableSet<T> extends AbstractSet<T> {

	/** The index persisting the set. */
	private final DurableCollectionIndex<T> index;

	/** The name of the set within the index. */
	private final String name;

	/** The current elements. */
	private final Set<T> elements;

	/** Constructor; the elements are the ones loaded from the store. */
	/* package */ DurableSet(DurableCollectionIndex<T> index, String name, Set<T> elements) {
		this.index = index;
		this.name = name;
		this.elements = new LinkedHashSet<>(elements);
	}

	/** {@inheritDoc} */
	@Override
	public boolean add(T element) {
		boolean changed = elements.add(element);
		if (changed) {
			persist();
		}
		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object element) {
		boolean changed = elements.remove(element);
		if (changed) {
			persist();
		}
		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		elements.clear();
		persist();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<T> iterator() {
		Iterator<T> delegate = elements.iterator();
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return delegate.hasNext();
			}

			@Override
			public T next() {
				return delegate.next();
			}

			@Override
			public void remove() {
				delegate.remove();
				persist();
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return elements.size();
	}

	/** Writes the current elements to the store. */
	private void persist() {
		try {
			index.storeSet(name, elements);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not persist durable set " + name, e);
		}
	}
}

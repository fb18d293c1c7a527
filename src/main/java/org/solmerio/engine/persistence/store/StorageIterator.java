package org.solmerio.engine.persistence.store;

import java.util.NoSuchElementException;

/**
 * Iterator over data read from the storage, whose steps may fail with an exception of type E.
 */
public interface StorageIterator<T, E extends Exception> {

	/** Returns whether there is a next element. */
	boolean hasNext() throws E;

	/**
	 * Returns the next element.
	 *
	 * @throws NoSuchElementException
	 *             if there is none.
	 */
	T next() throws E;
}

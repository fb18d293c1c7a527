package org.solmerio.engine.core.stream;

import java.util.Iterator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Iterator whose steps may fail with the checked exception {@code E}. It has to be closed after use, which releases
 * the resources of the source it reads from.
 */
public interface IIteratorWithException<T, E extends Exception> extends StorageIterator<T, E>, AutoCloseable {

	/** Releases the resources held by this iterator and its source. */
	@Override
	void close() throws E;

	/**
	 * Returns an iterator over the elements of the given plain iterator. Closing it runs the given closer; a
	 * {@code null} closer means there is nothing to release.
	 */
	static <T, E extends Exception> IIteratorWithException<T, E> ofIterator(Iterator<? extends T> iterator,
			@Nullable RunnableWithException<E> closer) {
		return new IIteratorWithException<>() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}

			@Override
			public void close() throws E {
				if (closer != null) {
					closer.run();
				}
			}
		};
	}
}

package org.solmerio.engine.persistence.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.LongPredicate;

import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates and transforms {@link StorageIterator}s.
 */
public class StorageIterators {

	private StorageIterators() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Result of the reducer of {@link #filterOnReduce}. */
	public record ReductionFilterResult(boolean include, long accumulator) {
	}

	/** Reducer of {@link #filterOnReduce}: computes the result for an element and the current accumulator. */
	@FunctionalInterface
	public interface IReducer<T> {

		/** Returns whether the element is included and the new accumulator. */
		ReductionFilterResult reduce(T element, long accumulator);
	}

	/** Returns an iterator over the elements. */
	public static <T, E extends Exception> StorageIterator<T, E> asStorageIterator(Iterable<T> elements) {
		Iterator<T> iterator = elements.iterator();
		return new StorageIterator<>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}
		};
	}

	/** Returns an iterator applying the mapper to each element, one after the other, when it is requested. */
	public static <T, R, E extends Exception> StorageIterator<R, E> mapSequentially(StorageIterator<T, E> iterator,
			FunctionWithException<? super T, ? extends R, ? extends E> mapper) {
		return new StorageIterator<>() {
			@Override
			public boolean hasNext() throws E {
				return iterator.hasNext();
			}

			@Override
			public R next() throws E {
				return mapper.apply(iterator.next());
			}
		};
	}

	/**
	 * Returns an iterator over the elements the reducer includes. Starting with the initial accumulator, the reducer
	 * is applied to each element and the accumulator it returns is used for the next element, whether the element is
	 * included or not. The iteration ends as soon as the stop condition holds for the accumulator.
	 */
	public static <T, E extends Exception> StorageIterator<T, E> filterOnReduce(StorageIterator<T, E> iterator,
			long initialAccumulator, IReducer<? super T> reducer, LongPredicate stopCondition) {
		return new StorageIterator<>() {

			private long accumulator = initialAccumulator;

			private boolean hasLookahead;

			private T lookahead;

			@Override
			public boolean hasNext() throws E {
				while (!hasLookahead && !stopCondition.test(accumulator) && iterator.hasNext()) {
					T element = iterator.next();
					ReductionFilterResult result = reducer.reduce(element, accumulator);
					accumulator = result.accumulator();
					if (result.include()) {
						lookahead = element;
						hasLookahead = true;
					}
				}
				return hasLookahead;
			}

			@Override
			public T next() throws E {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				hasLookahead = false;
				return lookahead;
			}
		};
	}

	/**
	 * Returns up to the given number of elements starting at the given index; a negative maximum returns all
	 * remaining elements.
	 */
	public static <T, E extends Exception> List<T> extractSubList(StorageIterator<T, E> iterator, int startIndex,
			int maxResults) throws E {
		List<T> result = new ArrayList<>();
		for (int index = 0; iterator.hasNext() && (maxResults < 0 || result.size() < maxResults); index++) {
			T element = iterator.next();
			if (index >= startIndex) {
				result.add(element);
			}
		}
		return result;
	}
}

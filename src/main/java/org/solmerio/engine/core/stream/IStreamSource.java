package org.solmerio.engine.core.stream;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Source of the elements of an {@link IStreamWithException}, read one element at a time like a
 * {@link java.util.Spliterator}, where each step may fail with the checked exception {@code E}.
 */
public interface IStreamSource<T, E extends Exception> {

	/**
	 * Passes the next element to the given action, if there is one.
	 *
	 * @return whether an element was passed, i.e. {@code false} once the source is exhausted.
	 */
	boolean tryAdvance(Consumer<? super T> action) throws E;

	/** Returns the class of the checked exception this source may throw. */
	Class<E> exceptionType();

	/** Releases the resources held by this source. Sources without resources have nothing to release. */
	default void close() throws E {
		// Nothing to release
	}

	/** Returns the {@link java.util.Spliterator} characteristics of this source; 0 if none are known. */
	default int characteristics() {
		return 0;
	}

	/** Returns the estimated number of elements of this source; -1 if unknown. */
	default long estimateSize() {
		return -1;
	}

	/** Returns the comparator by which this source is sorted; {@code null} if it is not sorted by a comparator. */
	default @Nullable Comparator<? super T> getComparator() {
		return null;
	}

	/** Returns a source over the elements of the given iterable. Its iterator is created on the first step. */
	static <T, E extends Exception> IStreamSource<T, E> ofIterable(Iterable<? extends T> iterable,
			Class<E> exceptionType) {
		return new IStreamSource<>() {

			/** The iterator over the iterable, created on the first step. */
			private @Nullable Iterator<? extends T> iterator;

			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				if (iterator == null) {
					iterator = iterable.iterator();
				}
				if (!iterator.hasNext()) {
					return false;
				}
				action.accept(iterator.next());
				return true;
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}
		};
	}

	/** Returns a source over the given elements, in the given order. */
	@SafeVarargs
	static <T, E extends Exception> IStreamSource<T, E> of(Class<E> exceptionType, T... elements) {
		return ofIterable(Arrays.asList(elements), exceptionType);
	}

	/** Returns a source over the elements of the given iterator. Closing the source runs the given closer. */
	static <T, E extends Exception> IStreamSource<T, E> ofIterator(StorageIterator<? extends T, ? extends E> iterator,
			RunnableWithException<? extends E> closer, Class<E> exceptionType) {
		return new IStreamSource<>() {

			@Override
			public boolean tryAdvance(Consumer<? super T> action) throws E {
				if (!iterator.hasNext()) {
					return false;
				}
				action.accept(iterator.next());
				return true;
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}

			@Override
			public void close() throws E {
				closer.run();
			}
		};
	}

	/**
	 * Returns a source that creates its actual source with the given supplier only on the first step, so that
	 * creating the stream does not yet do the (possibly failing) work of the supplier. Until then the given
	 * characteristics, size estimate (-1 if unknown) and comparator ({@code null} if not sorted) describe it.
	 */
	static <T, E extends Exception> IStreamSource<T, E> lazySource(
			SupplierWithException<? extends IStreamSource<T, E>, ? extends E> supplier, Class<E> exceptionType,
			int characteristics, long estimatedSize, @Nullable Comparator<? super T> comparator) {
		return new IStreamSource<>() {

			/** The actual source, created on the first step. */
			private @Nullable IStreamSource<T, E> delegate;

			@Override
			public boolean tryAdvance(Consumer<? super T> action) throws E {
				if (delegate == null) {
					delegate = supplier.get();
				}
				return delegate.tryAdvance(action);
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}

			@Override
			public void close() throws E {
				if (delegate != null) {
					delegate.close();
				}
			}

			@Override
			public int characteristics() {
				return characteristics;
			}

			@Override
			public long estimateSize() {
				return estimatedSize;
			}

			@Override
			public @Nullable Comparator<? super T> getComparator() {
				return comparator;
			}
		};
	}
}

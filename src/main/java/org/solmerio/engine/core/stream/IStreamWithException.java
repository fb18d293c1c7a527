package org.solmerio.engine.core.stream;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Gatherer;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;

/**
 * A lazy, sequential, single-use stream, like {@link Stream}, whose operations may throw the checked exception
 * {@code E}. Intermediate operations only describe the work; elements are pulled from the source one by one when a
 * terminal operation (or the iterator from {@link #toIterator()}) asks for them, and an exception thrown by any step
 * reaches the caller of that terminal operation. Terminal operations close the source when done.
 */
public sealed interface IStreamWithException<T, E extends Exception> permits StreamWithException {

	/** Returns a stream over the elements of the given stream that throws no checked exception. */
	static <T> IStreamWithException<T, RuntimeException> wrap(Stream<? extends T> stream) {
		return wrap(stream, RuntimeException.class);
	}

	/** Returns a stream over the elements of the given stream, whose later operations may throw {@code E}. */
	static <T, E extends Exception> IStreamWithException<T, E> wrap(Stream<? extends T> stream,
			Class<E> exceptionType) {
		return new StreamWithException<>(StreamWithException.sourceOf(stream, exceptionType));
	}

	/** Returns a stream over the elements of the given source. */
	static <T, E extends Exception> IStreamWithException<T, E> of(IStreamSource<T, E> source) {
		return new StreamWithException<>(source);
	}

	/** Returns a stream over the given elements, whose later operations may throw {@code E}. */
	@SafeVarargs
	static <T, E extends Exception> IStreamWithException<T, E> of(Class<E> exceptionType, T... elements) {
		return of(IStreamSource.of(exceptionType, elements));
	}

	/** Returns a stream over the single given element that throws no checked exception. */
	static <T> IStreamWithException<T, RuntimeException> of(T element) {
		return of(IStreamSource.ofIterable(Collections.singletonList(element), RuntimeException.class));
	}

	/** Returns a stream over the elements of the first stream followed by those of the second. */
	static <T, E extends Exception> IStreamWithException<T, E> concat(IStreamWithException<? extends T, E> first,
			IStreamWithException<? extends T, E> second) {
		return StreamWithException.concat(first, second);
	}

	/**
	 * Returns this stream typed with the checked exception {@code E2}. This is only sound if every exception the
	 * stream may throw so far is an {@code E2} or unchecked, e.g. for a stream from {@link #wrap(Stream)}.
	 */
	<E2 extends Exception> IStreamWithException<T, E2> withException(Class<E2> exceptionType);

	/** Returns a stream of the results of applying the given function to the elements. */
	<R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper);

	/** Returns a stream of the elements that match the given predicate. */
	IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> predicate);

	/** Returns a stream of the elements of the streams the given function creates for each element. */
	<R> IStreamWithException<R, E> flatMap(
			FunctionWithException<? super T, ? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper);

	/** Returns a stream of the elements of the {@link Stream}s the given function creates for each element. */
	<R> IStreamWithException<R, E> flatMapStream(
			FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper);

	/**
	 * Returns a stream of pairs of the elements of this and the given stream at the same position. It ends with the
	 * shorter of both streams.
	 */
	<U> IStreamWithException<Pair<T, U>, E> zip(IStreamWithException<U, ? extends E> other);

	/**
	 * Returns a stream of consecutive lists of the given size of the elements; the last list holds the remaining
	 * elements and may be shorter.
	 */
	IStreamWithException<List<T>, E> batch(int batchSize);

	/** Returns a stream of the elements the given gatherer produces from the elements, as {@link Stream#gather}. */
	<R> IStreamWithException<R, E> gather(Gatherer<? super T, ?, R> gatherer);

	/** Returns a stream of the distinct elements (by {@link Object#equals}), keeping the first occurrence. */
	IStreamWithException<T, E> distinct();

	/** Returns a stream of the elements with distinct keys, keeping the first element for each key. */
	IStreamWithException<T, E> distinctBy(FunctionWithException<? super T, ?, ? extends E> keyExtractor);

	/** Returns a stream without the first {@code count} elements. */
	IStreamWithException<T, E> skip(long count);

	/** Returns a stream of at most the first {@code maxSize} elements. */
	IStreamWithException<T, E> limit(long maxSize);

	/** Returns a stream of the elements sorted by the given comparator (stable). */
	IStreamWithException<T, E> sorted(Comparator<? super T> comparator);

	/** Performs the given action for each element, in order. */
	void forEach(ConsumerWithException<? super T, ? extends E> action) throws E;

	/** Collects the elements with the given collector. */
	<R, A> R collect(Collector<? super T, A, R> collector) throws E;

	/** Returns the first element, or an empty optional for an empty stream. */
	Optional<T> findFirst() throws E;

	/** Returns any element (for this sequential stream the first one), or an empty optional for an empty stream. */
	Optional<T> findAny() throws E;

	/** Returns the smallest element by the given comparator, or an empty optional for an empty stream. */
	Optional<T> min(Comparator<? super T> comparator) throws E;

	/** Returns whether all elements match the given predicate; stops at the first that does not. */
	boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	/** Returns an iterator over the elements. Closing it closes the source of this stream. */
	IIteratorWithException<T, E> toIterator();

	/**
	 * The result of a reduction step of {@link StandardGatherers#filterOnReduce}: whether the element is kept and the
	 * new accumulator.
	 */
	record ReductionFilterResult<A>(boolean include, A accumulator) {
	}
}

package org.solmerio.engine.core.stream;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Gatherer;
import java.util.stream.Gatherers;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * The {@link IStreamWithException} implementation: each intermediate operation creates a new source that pulls from an
 * iterator over the source of this stream, so nothing is read before a terminal operation asks for elements.
 */
final class StreamWithException<T, E extends Exception> implements IStreamWithException<T, E> {

	/** The source of the elements. */
	private final IStreamSource<T, E> source;

	/** Constructor. */
	StreamWithException(IStreamSource<T, E> source) {
		this.source = source;
	}

	/** Returns a source over the elements of the given stream. Closing the source closes the stream. */
	static <T, E extends Exception> IStreamSource<T, E> sourceOf(Stream<? extends T> stream, Class<E> exceptionType) {
		Spliterator<? extends T> spliterator = stream.spliterator();
		return new IStreamSource<>() {

			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				return spliterator.tryAdvance(action);
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}

			@Override
			public void close() {
				stream.close();
			}
		};
	}

	/** See {@link IStreamWithException#concat}. */
	static <T, E extends Exception> IStreamWithException<T, E> concat(IStreamWithException<? extends T, E> first,
			IStreamWithException<? extends T, E> second) {
		IIteratorWithException<? extends T, E> firstIterator = first.toIterator();
		IIteratorWithException<? extends T, E> secondIterator = second.toIterator();
		Class<E> exceptionType = ((StreamWithException<? extends T, E>) first).source.exceptionType();
		return new StreamWithException<>(new DerivedSource<T, E>(exceptionType,
				action -> passNext(firstIterator, action) || passNext(secondIterator, action),
				() -> closeBoth(firstIterator, secondIterator)));
	}

	@Override
	public <E2 extends Exception> IStreamWithException<T, E2> withException(Class<E2> exceptionType) {
		// Sound by the contract of withException: the source only throws E2 or unchecked exceptions
		@SuppressWarnings("unchecked")
		IStreamSource<T, E2> retyped = (IStreamSource<T, E2>) (IStreamSource<T, ?>) source;
		return new StreamWithException<>(new DerivedSource<T, E2>(exceptionType, retyped::tryAdvance, retyped::close));
	}

	@Override
	public <R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper) {
		IIteratorWithException<T, E> upstream = toIterator();
		return derive(action -> {
			if (!upstream.hasNext()) {
				return false;
			}
			action.accept(mapper.apply(upstream.next()));
			return true;
		}, upstream::close);
	}

	@Override
	public IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> predicate) {
		IIteratorWithException<T, E> upstream = toIterator();
		return derive(action -> {
			while (upstream.hasNext()) {
				T element = upstream.next();
				if (predicate.test(element)) {
					action.accept(element);
					return true;
				}
			}
			return false;
		}, upstream::close);
	}

	@Override
	public <R> IStreamWithException<R, E> flatMap(
			FunctionWithException<? super T, ? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper) {
		return flatten(element -> mapper.apply(element).toIterator());
	}

	@Override
	public <R> IStreamWithException<R, E> flatMapStream(
			FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper) {
		return flatten(element -> {
			Stream<? extends R> stream = mapper.apply(element);
			return IIteratorWithException.<R, E>ofIterator(stream.iterator(), stream::close);
		});
	}

	/** Returns a stream of the elements of the iterators the given function creates for each element. */
	private <R> IStreamWithException<R, E> flatten(
			FunctionWithException<? super T, ? extends IIteratorWithException<? extends R, ? extends E>, ? extends E> mapper) {
		IIteratorWithException<T, E> upstream = toIterator();
		FlatteningStep<T, R, E> step = new FlatteningStep<>(upstream, mapper);
		return derive(step, step::close);
	}

	@Override
	public <U> IStreamWithException<Pair<T, U>, E> zip(IStreamWithException<U, ? extends E> other) {
		IIteratorWithException<T, E> upstream = toIterator();
		IIteratorWithException<U, ? extends E> otherUpstream = other.toIterator();
		return derive(action -> {
			if (!upstream.hasNext() || !otherUpstream.hasNext()) {
				return false;
			}
			action.accept(Pair.createPair(upstream.next(), otherUpstream.next()));
			return true;
		}, () -> closeBoth(upstream, otherUpstream));
	}

	@Override
	public IStreamWithException<List<T>, E> batch(int batchSize) {
		return gather(Gatherers.windowFixed(batchSize));
	}

	@Override
	public <R> IStreamWithException<R, E> gather(Gatherer<? super T, ?, R> gatherer) {
		IIteratorWithException<T, E> upstream = toIterator();
		return derive(new GatheringStep<>(upstream, gatherer), upstream::close);
	}

	@Override
	public IStreamWithException<T, E> distinct() {
		Set<T> seen = new HashSet<>();
		return filter(seen::add);
	}

	@Override
	public IStreamWithException<T, E> distinctBy(FunctionWithException<? super T, ?, ? extends E> keyExtractor) {
		Set<Object> seenKeys = new HashSet<>();
		return filter(element -> seenKeys.add(keyExtractor.apply(element)));
	}

	@Override
	public IStreamWithException<T, E> skip(long count) {
		IIteratorWithException<T, E> upstream = toIterator();
		long[] skipped = {0};
		return derive(action -> {
			while (skipped[0] < count) {
				if (!upstream.hasNext()) {
					return false;
				}
				upstream.next();
				skipped[0]++;
			}
			return passNext(upstream, action);
		}, upstream::close);
	}

	@Override
	public IStreamWithException<T, E> limit(long maxSize) {
		IIteratorWithException<T, E> upstream = toIterator();
		long[] taken = {0};
		return derive(action -> {
			// Checked first, so no element beyond the limit is pulled from upstream
			if (taken[0] >= maxSize || !passNext(upstream, action)) {
				return false;
			}
			taken[0]++;
			return true;
		}, upstream::close);
	}

	@Override
	public IStreamWithException<T, E> sorted(Comparator<? super T> comparator) {
		IIteratorWithException<T, E> upstream = toIterator();
		List<Iterator<T>> sortedElements = new ArrayList<>(1);
		return derive(action -> {
			// Sorting needs all elements, so they are read on the first step
			if (sortedElements.isEmpty()) {
				List<T> elements = new ArrayList<>();
				while (upstream.hasNext()) {
					elements.add(upstream.next());
				}
				elements.sort(comparator);
				sortedElements.add(elements.iterator());
			}
			Iterator<T> iterator = sortedElements.getFirst();
			if (!iterator.hasNext()) {
				return false;
			}
			action.accept(iterator.next());
			return true;
		}, upstream::close);
	}

	@Override
	public void forEach(ConsumerWithException<? super T, ? extends E> action) throws E {
		try (IIteratorWithException<T, E> iterator = toIterator()) {
			while (iterator.hasNext()) {
				action.accept(iterator.next());
			}
		}
	}

	@Override
	public <R, A> R collect(Collector<? super T, A, R> collector) throws E {
		A container = collector.supplier().get();
		try (IIteratorWithException<T, E> iterator = toIterator()) {
			while (iterator.hasNext()) {
				collector.accumulator().accept(container, iterator.next());
			}
		}
		return collector.finisher().apply(container);
	}

	@Override
	public Optional<T> findFirst() throws E {
		try (IIteratorWithException<T, E> iterator = toIterator()) {
			if (iterator.hasNext()) {
				return Optional.of(iterator.next());
			}
			return Optional.empty();
		}
	}

	@Override
	public Optional<T> findAny() throws E {
		return findFirst();
	}

	@Override
	public Optional<T> min(Comparator<? super T> comparator) throws E {
		return collect(Collectors.minBy(comparator));
	}

	@Override
	public boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
		try (IIteratorWithException<T, E> iterator = toIterator()) {
			while (iterator.hasNext()) {
				if (!predicate.test(iterator.next())) {
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public IIteratorWithException<T, E> toIterator() {
		return new SourceIterator<>(source);
	}

	/** Returns a stream with the same exception type whose elements come from the given step. */
	private <R> IStreamWithException<R, E> derive(IStep<R, E> step, RunnableWithException<E> closer) {
		return new StreamWithException<>(new DerivedSource<>(source.exceptionType(), step, closer));
	}

	/** Passes the next element of the iterator to the action, if there is one, and returns whether there was. */
	private static <T, E extends Exception> boolean passNext(IIteratorWithException<? extends T, ? extends E> iterator,
			Consumer<? super T> action) throws E {
		if (!iterator.hasNext()) {
			return false;
		}
		action.accept(iterator.next());
		return true;
	}

	/** Closes both iterators; the second one even if closing the first one fails. */
	private static <E extends Exception> void closeBoth(IIteratorWithException<?, ? extends E> first,
			IIteratorWithException<?, ? extends E> second) throws E {
		try {
			first.close();
		} finally {
			second.close();
		}
	}

	/** One step of a derived source, as {@link IStreamSource#tryAdvance}. */
	@FunctionalInterface
	private interface IStep<R, E extends Exception> {

		/** Passes the next element to the action, if there is one, and returns whether there was. */
		boolean tryAdvance(Consumer<? super R> action) throws E;
	}

	/** A source whose steps and closing are given as functions. */
	private record DerivedSource<R, E extends Exception>(Class<E> exceptionType, IStep<R, E> step,
			RunnableWithException<? extends E> closer) implements IStreamSource<R, E> {

		@Override
		public boolean tryAdvance(Consumer<? super R> action) throws E {
			return step.tryAdvance(action);
		}

		@Override
		public void close() throws E {
			closer.run();
		}
	}

	/** Iterator over a source, reading one element ahead for {@link #hasNext()}. */
	private static final class SourceIterator<T, E extends Exception> implements IIteratorWithException<T, E> {

		/** The source of the elements. */
		private final IStreamSource<T, E> source;

		/** The element read ahead, valid if {@link #hasBuffered}. */
		private @Nullable T buffered;

		/** Whether an element has been read ahead. */
		private boolean hasBuffered;

		/** Whether the source is exhausted. */
		private boolean exhausted;

		/** Constructor. */
		private SourceIterator(IStreamSource<T, E> source) {
			this.source = source;
		}

		@Override
		public boolean hasNext() throws E {
			if (!hasBuffered && !exhausted) {
				exhausted = !source.tryAdvance(element -> {
					buffered = element;
					hasBuffered = true;
				});
			}
			return hasBuffered;
		}

		@Override
		public T next() throws E {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			T element = buffered;
			buffered = null;
			hasBuffered = false;
			return element;
		}

		@Override
		public void close() throws E {
			source.close();
		}
	}

	/** Step that passes on the elements of the iterators created for each upstream element, one after another. */
	private static final class FlatteningStep<T, R, E extends Exception> implements IStep<R, E> {

		/** The upstream elements. */
		private final IIteratorWithException<T, E> upstream;

		/** Creates the iterator for an upstream element. */
		private final FunctionWithException<? super T, ? extends IIteratorWithException<? extends R, ? extends E>, ? extends E> mapper;

		/** The iterator for the current upstream element; {@code null} before the first one and after the last one. */
		private @Nullable IIteratorWithException<? extends R, ? extends E> current;

		/** Constructor. */
		private FlatteningStep(IIteratorWithException<T, E> upstream,
				FunctionWithException<? super T, ? extends IIteratorWithException<? extends R, ? extends E>, ? extends E> mapper) {
			this.upstream = upstream;
			this.mapper = mapper;
		}

		@Override
		public boolean tryAdvance(Consumer<? super R> action) throws E {
			while (current == null || !current.hasNext()) {
				if (current != null) {
					current.close();
					current = null;
				}
				if (!upstream.hasNext()) {
					return false;
				}
				current = mapper.apply(upstream.next());
			}
			action.accept(current.next());
			return true;
		}

		/** Closes the current inner iterator and the upstream. */
		private void close() throws E {
			if (current == null) {
				upstream.close();
				return;
			}
			closeBoth(current, upstream);
		}
	}

	/** Step that passes the elements of upstream through a {@link Gatherer}. */
	private static final class GatheringStep<T, A, R, E extends Exception> implements IStep<R, E> {

		/** The upstream elements. */
		private final IIteratorWithException<T, E> upstream;

		/** The gatherer. */
		private final Gatherer<? super T, A, R> gatherer;

		/** The elements the gatherer has pushed but that have not been passed on yet. Allows {@code null}s. */
		private final Queue<R> pushed = new LinkedList<>();

		/** The state of the gatherer, created on the first step. */
		private @Nullable A state;

		/** Whether {@link #state} has been created. */
		private boolean initialized;

		/** Whether the gatherer still takes upstream elements. */
		private boolean integrating = true;

		/** Whether the finisher of the gatherer has run. */
		private boolean finished;

		/** Constructor. */
		private GatheringStep(IIteratorWithException<T, E> upstream, Gatherer<? super T, A, R> gatherer) {
			this.upstream = upstream;
			this.gatherer = gatherer;
		}

		@Override
		public boolean tryAdvance(Consumer<? super R> action) throws E {
			if (!initialized) {
				state = gatherer.initializer().get();
				initialized = true;
			}
			Gatherer.Downstream<R> downstream = pushed::add;
			while (pushed.isEmpty()) {
				if (finished) {
					return false;
				}
				if (integrating && upstream.hasNext()) {
					integrating = gatherer.integrator().integrate(state, upstream.next(), downstream);
				} else {
					gatherer.finisher().accept(state, downstream);
					finished = true;
				}
			}
			action.accept(pushed.remove());
			return true;
		}
	}
}

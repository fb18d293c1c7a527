package org.solmerio.engine.core.stream;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Gatherer;

import org.solmerio.engine.core.stream.IStreamWithException.ReductionFilterResult;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** {@link Gatherer}s used on streams, in addition to those of {@link java.util.stream.Gatherers}. */
public class StandardGatherers {

	private StandardGatherers() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a gatherer that filters by a reduction: for each element in order, the reducer gets the element and
	 * the current accumulator (initially the given one) and returns whether the element is kept and the new
	 * accumulator. The new accumulator is taken over whether or not the element is kept. As soon as the accumulator
	 * matches the end predicate, no further elements are read. E.g. a time budget as accumulator keeps tests while
	 * they fit into the remaining budget.
	 */
	public static <T, A> Gatherer<T, ?, T> filterOnReduce(A initialAccumulator,
			BiFunction<? super T, A, ReductionFilterResult<A>> reducer, Predicate<? super A> endPredicate) {
		return Gatherer.<T, Accumulator<A>, T>ofSequential(() -> new Accumulator<>(initialAccumulator),
				(accumulator, element, downstream) -> {
					ReductionFilterResult<A> result = reducer.apply(element, accumulator.value);
					accumulator.value = result.accumulator();
					if (result.include() && !downstream.push(element)) {
						return false;
					}
					return !endPredicate.test(accumulator.value);
				});
	}

	/** The mutable state of {@link #filterOnReduce}. */
	private static final class Accumulator<A> {

		/** The current accumulator. */
		private A value;

		/** Constructor. */
		private Accumulator(A value) {
			this.value = value;
		}
	}
}

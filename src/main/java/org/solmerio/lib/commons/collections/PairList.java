package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A list of pairs, stored as two parallel lists of first and second values, which avoids one object per entry.
 * Iterating returns new {@link Pair} objects; changing them does not change the list.
 *
 * @param <S>
 *            type of the first values.
 * @param <T>
 *            type of the second values.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The first values. */
	@JsonProperty("firstElements")
	private final List<S> firstElements;

	/** The second values, at the same indices as their first values. */
	@JsonProperty("secondElements")
	private final List<T> secondElements;

	/** Constructor. */
	public PairList() {
		this(16);
	}

	/** Constructor with an initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Copy constructor. */
	public PairList(PairList<? extends S, ? extends T> other) {
		firstElements = new ArrayList<>(other.firstElements);
		secondElements = new ArrayList<>(other.secondElements);
	}

	/** Constructor with the entries of the given map, in its iteration order. */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		map.forEach(this::add);
	}

	/** Returns a new list with one entry. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Returns a new list with the given pairs. */
	@SafeVarargs
	public static <S, T> PairList<S, T> fromPairs(Pair<S, T> pair, Pair<S, T>... morePairs) {
		PairList<S, T> result = new PairList<>(morePairs.length + 1);
		result.add(pair);
		for (Pair<S, T> morePair : morePairs) {
			result.add(morePair);
		}
		return result;
	}

	/** Returns a new list with the entries of the given map. */
	public static <S, T> PairList<S, T> fromMap(Map<S, T> map) {
		return new PairList<>(map);
	}

	/** Returns a new list with the keys of the list map and their lists. */
	public static <S, T> PairList<S, List<T>> fromListMap(ListMap<S, T> listMap) {
		PairList<S, List<T>> result = new PairList<>(listMap.size());
		for (Map.Entry<S, List<T>> entry : listMap) {
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/** Returns a new empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/** Returns the pairs of the elements at the same position of both lists, which must have the same size. */
	public static <S, T> PairList<S, T> zip(List<? extends S> firsts, List<? extends T> seconds) {
		if (firsts.size() != seconds.size()) {
			throw new IllegalArgumentException(
					"Lists differ in size: " + firsts.size() + " vs. " + seconds.size());
		}
		PairList<S, T> result = new PairList<>(firsts.size());
		result.firstElements.addAll(firsts);
		result.secondElements.addAll(seconds);
		return result;
	}

	/** Returns a new list with the entries of both lists. */
	public static <S, T> PairList<S, T> concatenate(PairList<? extends S, ? extends T> first,
			PairList<? extends S, ? extends T> second) {
		PairList<S, T> result = new PairList<>(first.size() + second.size());
		result.addAll(first);
		result.addAll(second);
		return result;
	}

	/** Returns a collector of pairs into a pair list. */
	public static <S, T> Collector<Pair<S, T>, ?, PairList<S, T>> toPairList() {
		return toPairList(Pair::getFirst, Pair::getSecond);
	}

	/** Returns a collector into a pair list, which computes the first and second value of each element. */
	public static <E, S, T> Collector<E, ?, PairList<S, T>> toPairList(Function<? super E, ? extends S> firstMapper,
			Function<? super E, ? extends T> secondMapper) {
		return Collector.of(PairList::new,
				(list, element) -> list.add(firstMapper.apply(element), secondMapper.apply(element)),
				(list1, list2) -> {
					list1.addAll(list2);
					return list1;
				});
	}

	/** Returns a collector that concatenates pair lists. */
	public static <S, T> Collector<PairList<S, T>, ?, PairList<S, T>> combine() {
		return Collector.of(PairList::new, PairList::addAll, (list1, list2) -> {
			list1.addAll(list2);
			return list1;
		});
	}

	/** Adds an entry. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Adds the values of the pair as an entry. */
	public void add(ImmutablePair<? extends S, ? extends T> pair) {
		add(pair.getFirst(), pair.getSecond());
	}

	/** Adds the values of the pair as an entry if a pair is present. */
	public void addIfPresent(Optional<? extends ImmutablePair<? extends S, ? extends T>> pair) {
		pair.ifPresent(this::add);
	}

	/** Adds all entries of the other list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Returns the number of entries. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list has no entries. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Removes all entries. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Removes the entry at the given index. */
	public void remove(int index) {
		firstElements.remove(index);
		secondElements.remove(index);
	}

	/** Returns the first value at the given index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second value at the given index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Replaces the second value at the given index. */
	public void setSecond(int index, T second) {
		secondElements.set(index, second);
	}

	/** Returns the index of the first entry whose first value equals the given one, or -1. */
	public int indexOfFirst(S first) {
		return firstElements.indexOf(first);
	}

	/** Returns an unmodifiable view of the first values. */
	public UnmodifiableList<S> getFirstList() {
		return CollectionUtils.asUnmodifiable(firstElements);
	}

	/** Returns an unmodifiable view of the second values. */
	public UnmodifiableList<T> getSecondList() {
		return CollectionUtils.asUnmodifiable(secondElements);
	}

	/** Returns a new list with the first values. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new list with the second values. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns a new list with the second values of the entries whose first value matches the predicate. */
	public List<T> extractSecondElementsFilteredByFirst(Predicate<? super S> firstPredicate) {
		List<T> result = new ArrayList<>();
		forEach((first, second) -> {
			if (firstPredicate.test(first)) {
				result.add(second);
			}
		});
		return result;
	}

	/** Calls the consumer for each entry. */
	public void forEach(BiConsumer<? super S, ? super T> consumer) {
		for (int i = 0; i < size(); i++) {
			consumer.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** Returns whether any entry matches the predicate. */
	public boolean anyMatch(BiPredicate<? super S, ? super T> predicate) {
		return IntStream.range(0, size()).anyMatch(i -> predicate.test(firstElements.get(i), secondElements.get(i)));
	}

	/** Returns a new list with the entries that match the predicate. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> predicate) {
		PairList<S, T> result = new PairList<>();
		forEach((first, second) -> {
			if (predicate.test(first, second)) {
				result.add(first, second);
			}
		});
		return result;
	}

	/** Returns a list with the result of the mapper for each entry. */
	public <R> List<R> map(BiFunction<? super S, ? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>(size());
		forEach((first, second) -> result.add(mapper.apply(first, second)));
		return result;
	}

	/** Returns a new pair list with both values of each entry mapped. */
	public <S2, T2> PairList<S2, T2> map(Function<? super S, ? extends S2> firstMapper,
			Function<? super T, ? extends T2> secondMapper) {
		PairList<S2, T2> result = new PairList<>(size());
		forEach((first, second) -> result.add(firstMapper.apply(first), secondMapper.apply(second)));
		return result;
	}

	/** Returns a new pair list with the first values mapped; an exception of the mapper is passed on. */
	public <R, E extends Exception> PairList<R, T> mapFirst(FunctionWithException<? super S, ? extends R, E> mapper)
			throws E {
		PairList<R, T> result = new PairList<>(size());
		for (S first : firstElements) {
			result.firstElements.add(mapper.apply(first));
		}
		result.secondElements.addAll(secondElements);
		return result;
	}

	/** Returns a new pair list with the second values mapped; an exception of the mapper is passed on. */
	public <R, E extends Exception> PairList<S, R> mapSecond(FunctionWithException<? super T, ? extends R, E> mapper)
			throws E {
		PairList<S, R> result = new PairList<>(size());
		result.firstElements.addAll(firstElements);
		for (T second : secondElements) {
			result.secondElements.add(mapper.apply(second));
		}
		return result;
	}

	/** Returns a new pair list with first and second values swapped. */
	public PairList<T, S> inversed() {
		PairList<T, S> result = new PairList<>(size());
		result.firstElements.addAll(secondElements);
		result.secondElements.addAll(firstElements);
		return result;
	}

	/** Returns a new pair list with the entries in reverse order. */
	public PairList<S, T> reversed() {
		PairList<S, T> result = new PairList<>(this);
		Collections.reverse(result.firstElements);
		Collections.reverse(result.secondElements);
		return result;
	}

	/** Sorts the entries in place. */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		List<Pair<S, T>> pairs = stream().sorted(comparator).toList();
		clear();
		pairs.forEach(this::add);
	}

	/** Returns a stream of the entries as pairs. */
	public Stream<Pair<S, T>> stream() {
		return IntStream.range(0, size()).mapToObj(i -> new Pair<>(firstElements.get(i), secondElements.get(i)));
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		return stream().iterator();
	}

	/** Returns a map from the first to the second values. Later entries win for duplicate first values. */
	public Map<S, T> toMap() {
		Map<S, T> result = new HashMap<>(CollectionUtils.computeHashMapCapacity(size(), 0.75f));
		forEach(result::put);
		return result;
	}

	/** Returns a map from the first to the second values, merging the second values of duplicate first values. */
	public Map<S, T> toMap(BinaryOperator<T> merger) {
		Map<S, T> result = new HashMap<>(CollectionUtils.computeHashMapCapacity(size(), 0.75f));
		forEach((first, second) -> result.merge(first, second, merger));
		return result;
	}

	/** Returns a map from each first value to the list of its second values (in order). */
	public Map<S, List<T>> groupedByFirst() {
		return groupedByFirst(Collectors.toList());
	}

	/** Returns a map from each first value to the result of collecting its second values (in order). */
	public <A, R> Map<S, R> groupedByFirst(Collector<? super T, A, R> collector) {
		return stream().collect(Collectors.groupingBy(Pair::getFirst, Collectors.mapping(Pair::getSecond, collector)));
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		return obj instanceof PairList<?, ?> other && firstElements.equals(other.firstElements)
				&& secondElements.equals(other.secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(firstElements, secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return stream().map(Pair::toString).collect(Collectors.joining(",", "[", "]"));
	}
}

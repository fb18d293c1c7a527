package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * Counts how often each element was added (a multiset). Besides the count per element it keeps the total of all
 * counts. Iterating returns pairs of element and count.
 *
 * @param <E>
 *            the element type.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class CounterSet<E> implements Iterable<Pair<E, Integer>>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The count per element. */
	@JsonProperty("map")
	private final Map<E, Integer> map;

	/** The sum of all counts. */
	@JsonProperty("total")
	private int total;

	/** Constructor. */
	public CounterSet() {
		this(new HashMap<>());
	}

	/** Constructor that counts each element of the collection once per occurrence. */
	public CounterSet(Collection<? extends E> elements) {
		this();
		incAll(elements);
	}

	/** Constructor with one element and its count. */
	public CounterSet(E element, int count) {
		this();
		inc(element, count);
	}

	/** Constructor using the given (empty) map. */
	private CounterSet(Map<E, Integer> map) {
		this.map = map;
	}

	/** Constructor for deserialization. */
	@JsonCreator
	private CounterSet(@JsonProperty("map") Map<E, Integer> map, @JsonProperty("total") int total) {
		this.map = new HashMap<>(map);
		this.total = total;
	}

	/** Returns a new empty counter set. */
	public static <E> CounterSet<E> empty() {
		return new CounterSet<>();
	}

	/** Returns a new empty counter set for the given enum, backed by an {@link EnumMap}. */
	public static <E extends Enum<E>> CounterSet<E> forEnum(Class<E> enumType) {
		return new CounterSet<>(new EnumMap<>(enumType));
	}

	/** Returns a new empty counter set sized for the given number of elements. */
	public static <E> CounterSet<E> withExpectedSize(int expectedSize) {
		return new CounterSet<>(new HashMap<>(CollectionUtils.computeHashMapCapacity(expectedSize, 0.75f)));
	}

	/** Returns a new counter set with the counts of the map; the total is their sum. */
	public static <E> CounterSet<E> fromMap(Map<? extends E, Integer> counts) {
		CounterSet<E> result = withExpectedSize(counts.size());
		counts.forEach(result::inc);
		return result;
	}

	/** Returns a new counter set with the counts of the map and the given total. */
	public static <E> CounterSet<E> fromMapAndTotal(Map<? extends E, Integer> counts, int total) {
		return new CounterSet<>(new HashMap<>(counts), total);
	}

	/** Returns a collector that counts the stream elements. */
	public static <E> Collector<E, ?, CounterSet<E>> toCounterSet() {
		return toCounterSet(Function.identity(), element -> 1);
	}

	/** Returns a collector that adds the count of each stream element to its key. */
	public static <T, E> Collector<T, ?, CounterSet<E>> toCounterSet(Function<? super T, ? extends E> keyMapper,
			ToIntFunction<? super T> countMapper) {
		return Collector.of(CounterSet::new,
				(counterSet, element) -> counterSet.inc(keyMapper.apply(element), countMapper.applyAsInt(element)),
				(first, second) -> {
					first.add(second);
					return first;
				});
	}

	/** Returns a new counter set with the counts of the first minus those of the second one. */
	public static <E> CounterSet<E> removeSecondFromFirst(CounterSet<E> first, CounterSet<E> second) {
		CounterSet<E> result = first.newJoinedWith();
		second.map.forEach((element, count) -> result.inc(element, -count));
		return result;
	}

	/** Increases the count of the element by one and returns the new count. */
	public int inc(E element) {
		return inc(element, 1);
	}

	/** Increases the count of the element by the given (possibly negative) amount and returns the new count. */
	public int inc(E element, int increment) {
		total += increment;
		return map.merge(element, increment, Integer::sum);
	}

	/** Increases the count of each element by one. */
	public void incAll(Collection<? extends E> elements) {
		incAll(elements, 1);
	}

	/** Increases the count of each element by the given amount. */
	public void incAll(Collection<? extends E> elements, int increment) {
		for (E element : elements) {
			inc(element, increment);
		}
	}

	/** Decreases the count of each element by one. */
	public void decAll(Collection<? extends E> elements) {
		incAll(elements, -1);
	}

	/** Adds the counts of the other counter set to this one. */
	public void add(CounterSet<? extends E> other) {
		other.map.forEach(this::inc);
	}

	/** Returns a new counter set with the counts of this and all given counter sets. */
	@SafeVarargs
	public final CounterSet<E> newJoinedWith(CounterSet<? extends E>... others) {
		CounterSet<E> result = withExpectedSize(map.size());
		result.add(this);
		for (CounterSet<? extends E> other : others) {
			result.add(other);
		}
		return result;
	}

	/** Returns a new counter set with the counts of this minus the counts of the other one. */
	public CounterSet<E> getDeltaTo(CounterSet<E> other) {
		return removeSecondFromFirst(this, other);
	}

	/** Returns the count of the element (0 if it was never added). */
	public int getValue(E element) {
		return map.getOrDefault(element, 0);
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		return total;
	}

	/** Returns whether the element has a count. */
	public boolean contains(E element) {
		return map.containsKey(element);
	}

	/** Returns the counted elements. */
	public UnmodifiableSet<E> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Returns the counts (one per element). */
	public UnmodifiableCollection<Integer> values() {
		return CollectionUtils.asUnmodifiable(map.values());
	}

	/** Returns the elements with a count higher than the given one. */
	public Set<E> getKeysWithCountAbove(int count) {
		return CollectionUtils.filterToSet(map.keySet(), element -> map.get(element) > count);
	}

	/** Returns the elements ordered by ascending count. */
	public List<E> getKeysByValueAscending() {
		return CollectionUtils.sort(map.keySet(), Comparator.comparing(map::get));
	}

	/** Returns the elements ordered by descending count. */
	public List<E> getKeysByValueDescending() {
		return CollectionUtils.sort(map.keySet(), Comparator.comparing(map::get, Comparator.reverseOrder()));
	}

	/** Returns whether no element has a count. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes the element and subtracts its count from the total. */
	public void remove(E element) {
		Integer count = map.remove(element);
		if (count != null) {
			total -= count;
		}
	}

	/** Removes all given elements. */
	public void removeAll(Collection<? extends E> elements) {
		elements.forEach(this::remove);
	}

	/** Removes the elements for which the predicate on element and count holds. */
	public void removeIf(BiPredicate<? super E, Integer> predicate) {
		CollectionUtils.filter(map.keySet(), element -> predicate.test(element, map.get(element)))
				.forEach(this::remove);
	}

	/** Removes all elements and resets the total. */
	public void clear() {
		map.clear();
		total = 0;
	}

	/** Returns a new map with the count per element. */
	public Map<E, Integer> toMap() {
		return new HashMap<>(map);
	}

	/** Returns a new map with the count per element, sorted by element. */
	public SortedMap<E, Integer> toSortedMap() {
		return new TreeMap<>(map);
	}

	/** Returns a stream of element and count pairs. */
	public Stream<Pair<E, Integer>> stream() {
		return map.entrySet().stream().map(entry -> new Pair<>(entry.getKey(), entry.getValue()));
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<E, Integer>> iterator() {
		return stream().iterator();
	}

	/** Prints one line "element: count" per element, ordered by count. */
	public void printValueDistribution(PrintWriter writer, boolean ascending) {
		List<E> keys = ascending ? getKeysByValueAscending() : getKeysByValueDescending();
		for (E key : keys) {
			writer.println(key + ": " + map.get(key));
		}
		writer.flush();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		return obj instanceof CounterSet<?> other && total == other.total && map.equals(other.map);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map.hashCode() * 31 + total;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return map.toString();
	}
}

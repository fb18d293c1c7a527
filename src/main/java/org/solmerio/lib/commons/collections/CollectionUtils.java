package org.solmerio.lib.commons.collections;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.MoreCollectors;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.SequencedSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for collections, maps, arrays and collectors. Methods that return a new collection return a
 * modifiable copy unless their name or return type says otherwise.
 */
public class CollectionUtils {

	/** Delimiter between the values of a multi-value option string. */
	public static final char MULTI_VALUE_DELIMITER = ',';

	/** Constructor. */
	private CollectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	// ---------------------------------------------------------------- mapping

	/** Returns a list with the results of applying the mapper to each element, in iteration order. */
	public static <T, R> ArrayList<R> map(Collection<? extends T> collection,
			Function<? super T, ? extends R> mapper) {
		ArrayList<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a list with the results of applying the mapper to each array element. */
	public static <T, R> ArrayList<R> map(T[] array, Function<? super T, ? extends R> mapper) {
		return map(Arrays.asList(array), mapper);
	}

	/** Returns a new map with the keys and values of the given map mapped by the given functions. */
	public static <K, V, K2, V2> Map<K2, V2> map(Map<K, V> map, Function<? super K, ? extends K2> keyMapper,
			Function<? super V, ? extends V2> valueMapper) {
		Map<K2, V2> result = new HashMap<>(computeHashMapCapacity(map.size(), 0.75f));
		map.forEach((key, value) -> result.put(keyMapper.apply(key), valueMapper.apply(value)));
		return result;
	}

	/** Like {@link #map(Collection, Function)} but with a mapper that may throw. */
	public static <T, R, E extends Exception> ArrayList<R> mapWithException(Collection<? extends T> collection,
			FunctionWithException<? super T, ? extends R, ? extends E> mapper) throws E {
		ArrayList<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the distinct mapped values, in the order of their first occurrence. */
	public static <T, R> List<R> mapDistinct(Collection<? extends T> collection,
			Function<? super T, ? extends R> mapper) {
		return new ArrayList<>(mapToSequencedSet(collection, mapper));
	}

	/** Returns the set of mapped values. */
	public static <T, R> Set<R> mapToSet(Collection<? extends T> collection, Function<? super T, ? extends R> mapper) {
		Set<R> result = new HashSet<>();
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the mapped values in a set that keeps their order of first occurrence. */
	private static <T, R> SequencedSet<R> mapToSequencedSet(Collection<? extends T> collection,
			Function<? super T, ? extends R> mapper) {
		SequencedSet<R> result = new LinkedHashSet<>();
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new map with the same keys and the values mapped by the given function. */
	public static <K, V, R> Map<K, R> transformMapValues(Map<K, V> map, Function<? super V, ? extends R> mapper) {
		Map<K, R> result = new HashMap<>(computeHashMapCapacity(map.size(), 0.75f));
		map.forEach((key, value) -> result.put(key, mapper.apply(value)));
		return result;
	}

	/** Returns the result of the collector for an empty input. */
	public static <T, A, R> R emptyResult(Collector<T, A, R> collector) {
		return collector.finisher().apply(collector.supplier().get());
	}

	// ---------------------------------------------------------------- filtering

	/** Returns the elements that match the filter, in iteration order. */
	public static <T> ArrayList<T> filter(Collection<? extends T> collection, Predicate<? super T> filter) {
		ArrayList<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Like {@link #filter(Collection, Predicate)} but with a filter that may throw. */
	public static <T, E extends Exception> List<T> filterWithException(Collection<? extends T> collection,
			PredicateWithException<? super T, ? extends E> filter) throws E {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the set of elements that match the filter. */
	public static <T> Set<T> filterToSet(Collection<? extends T> collection, Predicate<? super T> filter) {
		Set<T> result = new HashSet<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the elements that match the filter in a new set created by the given factory. */
	public static <T, S extends Set<T>> S filterToSet(Collection<? extends T> collection, Predicate<? super T> filter,
			Supplier<S> setFactory) {
		S result = setFactory.get();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the mapped values of the elements that match the filter. */
	public static <T, R> ArrayList<R> filterAndMap(Collection<? extends T> collection, Predicate<? super T> filter,
			Function<? super T, ? extends R> mapper) {
		ArrayList<R> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Like {@link #filterAndMap(Collection, Predicate, Function)} but with a filter and mapper that may throw. */
	public static <T, R, E extends Exception> List<R> filterAndMapWithException(Collection<? extends T> collection,
			PredicateWithException<? super T, ? extends E> filter,
			FunctionWithException<? super T, ? extends R, ? extends E> mapper) throws E {
		List<R> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns the non-null elements of the collection. */
	public static <T> List<@NonNull T> filterNullEntries(Collection<? extends @Nullable T> collection) {
		List<@NonNull T> result = new ArrayList<>();
		for (T element : collection) {
			if (element != null) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns an array (of the same component type) with the elements that match the filter. */
	@SuppressWarnings("unchecked")
	public static <T> T[] filterArray(T[] array, Predicate<? super T> filter) {
		return Arrays.stream(array).filter(filter)
				.toArray(size -> (T[]) Array.newInstance(array.getClass().getComponentType(), size));
	}

	/** Returns a new map with the entries whose value matches the filter. */
	public static <K, V> Map<K, V> filterMapByValue(Map<K, V> map, Predicate<? super V> filter) {
		Map<K, V> result = new HashMap<>();
		map.forEach((key, value) -> {
			if (filter.test(value)) {
				result.put(key, value);
			}
		});
		return result;
	}

	/** Returns a predicate on map entries that tests the entry's key. */
	public static <K, V> Predicate<Map.Entry<K, V>> onKey(Predicate<? super K> keyPredicate) {
		return entry -> keyPredicate.test(entry.getKey());
	}

	/** Returns whether any element matches the predicate. */
	public static <T> boolean anyMatch(Collection<? extends T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (predicate.test(element)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether all elements match the predicate (true for an empty collection). */
	public static <T> boolean allMatch(Collection<? extends T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (!predicate.test(element)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the index of the first element that matches the predicate or -1 if there is none. */
	public static <T> int indexOfFirstMatch(List<? extends T> list, Predicate<? super T> predicate) {
		return Iterators.indexOf(list.iterator(), predicate::test);
	}

	// ---------------------------------------------------------------- iteration

	/**
	 * Calls the consumer for each pair of elements at the same position of both iterables, which must have the same
	 * number of elements.
	 */
	public static <S, T> void forEach(Iterable<? extends S> first, Iterable<? extends T> second,
			BiConsumer<? super S, ? super T> consumer) {
		Iterator<? extends S> firstIterator = first.iterator();
		Iterator<? extends T> secondIterator = second.iterator();
		while (firstIterator.hasNext() && secondIterator.hasNext()) {
			consumer.accept(firstIterator.next(), secondIterator.next());
		}
		checkBothExhausted(firstIterator, secondIterator);
	}

	/** Like {@link #forEach(Iterable, Iterable, BiConsumer)} but with a consumer that may throw. */
	public static <S, T, E extends Exception> void forEachWithException(Iterable<? extends S> first,
			Iterable<? extends T> second, BiConsumerWithException<? super S, ? super T, ? extends E> consumer)
			throws E {
		Iterator<? extends S> firstIterator = first.iterator();
		Iterator<? extends T> secondIterator = second.iterator();
		while (firstIterator.hasNext() && secondIterator.hasNext()) {
			consumer.accept(firstIterator.next(), secondIterator.next());
		}
		checkBothExhausted(firstIterator, secondIterator);
	}

	/** Throws an {@link IllegalArgumentException} if one of the iterators has more elements than the other. */
	private static void checkBothExhausted(Iterator<?> first, Iterator<?> second) {
		if (first.hasNext() || second.hasNext()) {
			throw new IllegalArgumentException("Iterables differ in size.");
		}
	}

	/** Passes consecutive sub lists of at most the given size to the consumer. */
	public static <T, E extends Exception> void processInBatches(Collection<T> collection, int batchSize,
			ConsumerWithException<? super List<T>, ? extends E> batchConsumer) throws E {
		for (List<T> batch : Iterables.partition(collection, batchSize)) {
			batchConsumer.accept(batch);
		}
	}

	/** Returns an iterable that returns the given iterator (and can therefore be iterated only once). */
	public static <T> Iterable<T> asIterable(Iterator<T> iterator) {
		return () -> iterator;
	}

	/** Returns an iterable that asks the supplier for a new iterator on each iteration. */
	public static <T> Iterable<T> asIterable(Supplier<? extends Iterator<T>> iteratorSupplier) {
		return iteratorSupplier::get;
	}

	/**
	 * Returns an iterator over the elements of all given sorted sets in ascending order, based on the comparator of the
	 * first set (or natural order if it has none).
	 */
	@SuppressWarnings("unchecked")
	public static <T> Iterator<T> sortedIterator(SortedSet<T> first, SortedSet<T> second, SortedSet<?>... more) {
		List<SortedSet<T>> sets = new ArrayList<>(List.of(first, second));
		for (SortedSet<?> set : more) {
			sets.add((SortedSet<T>) set);
		}
		Comparator<? super T> comparator = first.comparator();
		if (comparator == null) {
			comparator = (Comparator<? super T>) Comparator.naturalOrder();
		}
		return Iterators.mergeSorted(map(sets, Set::iterator), comparator);
	}

	/** Returns a consumer that calls the given consumer and rethrows its checked exceptions unchecked. */
	public static <T> Consumer<T> asSneakyConsumer(ConsumerWithException<T, ?> consumer) {
		return element -> {
			try {
				consumer.accept(element);
			} catch (Exception e) {
				throw CollectionUtils.<RuntimeException>sneakyThrow(e);
			}
		};
	}

	/** Returns a function that calls the given function and rethrows its checked exceptions unchecked. */
	public static <T, R> Function<T, R> asSneakyFunction(FunctionWithException<T, R, ?> function) {
		return element -> {
			try {
				return function.apply(element);
			} catch (Exception e) {
				throw CollectionUtils.<RuntimeException>sneakyThrow(e);
			}
		};
	}

	/** Throws the given exception without the compiler knowing about the checked exception. */
	@SuppressWarnings("unchecked")
	private static <E extends Exception> E sneakyThrow(Exception e) throws E {
		throw (E) e;
	}

	// ---------------------------------------------------------------- creating collections

	/** Returns a new hash set with the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns an unmodifiable hash set with the given elements. */
	@SafeVarargs
	public static <T> UnmodifiableSet<T> asUnmodifiableHashSet(T... elements) {
		return asUnmodifiable(asHashSet(elements));
	}

	/** Returns a new sequenced set with the given elements in the given order. */
	@SafeVarargs
	public static <T> SequencedSet<T> sequencedSet(T... elements) {
		return new LinkedHashSet<>(Arrays.asList(elements));
	}

	/** Returns a new map with the given pairs as entries. */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(Pair<K, V>... entries) {
		Map<K, V> result = new HashMap<>();
		for (Pair<K, V> entry : entries) {
			result.put(entry.getFirst(), entry.getSecond());
		}
		return result;
	}

	/** Puts the given pairs as entries into the given map and returns the map. */
	@SafeVarargs
	public static <K, V, M extends Map<K, V>> M asMap(M map, Pair<? extends K, ? extends V>... entries) {
		for (Pair<? extends K, ? extends V> entry : entries) {
			map.put(entry.getFirst(), entry.getSecond());
		}
		return map;
	}

	/** Returns the collection itself if it is a list, or else a new list with its elements. */
	public static <T> List<T> asList(Collection<T> collection) {
		if (collection instanceof List<T> list) {
			return list;
		}
		return new ArrayList<>(collection);
	}

	/** Returns a list with the results of the generator for the indices 0 to count - 1. */
	public static <T> List<T> repeat(IntFunction<? extends T> generator, int count) {
		List<T> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(generator.apply(i));
		}
		return result;
	}

	/** Returns an array with the elements of the collection. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		return collection.toArray((T[]) Array.newInstance(type, collection.size()));
	}

	/** Returns a new array with the elements of both arrays, with the component type of the first array. */
	public static <T> T[] concatenateArrays(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Returns a new list with the elements of all lists, in order. */
	@SafeVarargs
	public static <T> List<T> concatenateLists(Collection<? extends T>... lists) {
		List<T> result = new ArrayList<>();
		for (Collection<? extends T> list : lists) {
			result.addAll(list);
		}
		return result;
	}

	/** Returns a modifiable {@link EnumSet} copy of the collection, which may be empty. */
	public static <E extends Enum<E>> EnumSet<E> safeCopyOf(Collection<E> collection, Class<E> enumType) {
		EnumSet<E> result = EnumSet.noneOf(enumType);
		result.addAll(collection);
		return result;
	}

	/** Returns the initial capacity a hash map needs to hold the given number of entries without rehashing. */
	public static int computeHashMapCapacity(int expectedSize, float loadFactor) {
		return (int) Math.ceil(expectedSize / (double) loadFactor);
	}

	// ---------------------------------------------------------------- unmodifiable and empty

	/** Returns an unmodifiable view of the collection. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<? extends T> collection) {
		if (collection instanceof UnmodifiableCollection<?>) {
			return (UnmodifiableCollection<T>) collection;
		}
		return new UnmodifiableCollectionImpl<>(collection);
	}

	/** Returns an unmodifiable view of the list. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableList<T> asUnmodifiable(List<? extends T> list) {
		if (list instanceof UnmodifiableList<?>) {
			return (UnmodifiableList<T>) list;
		}
		return UnmodifiableListImpl.wrap(list);
	}

	/** Returns an unmodifiable view of the set. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<? extends T> set) {
		if (set instanceof UnmodifiableSet<?>) {
			return (UnmodifiableSet<T>) set;
		}
		return new UnmodifiableSetImpl<>(set);
	}

	/** Returns an unmodifiable view of the sequenced set. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableSequencedSet<T> asUnmodifiable(SequencedSet<? extends T> set) {
		if (set instanceof UnmodifiableSequencedSet<?>) {
			return (UnmodifiableSequencedSet<T>) set;
		}
		return new UnmodifiableSequencedSetImpl<>(set);
	}

	/** Returns an unmodifiable view of the sorted set. */
	@SuppressWarnings("unchecked")
	public static <T> UnmodifiableSortedSet<T> asUnmodifiable(SortedSet<T> set) {
		if (set instanceof UnmodifiableSortedSet<?>) {
			return (UnmodifiableSortedSet<T>) set;
		}
		return new UnmodifiableSortedSetImpl<>(set);
	}

	/** Returns an unmodifiable view of the map. */
	@SuppressWarnings("unchecked")
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<? extends K, ? extends V> map) {
		if (map instanceof UnmodifiableMap<?, ?>) {
			return (UnmodifiableMap<K, V>) map;
		}
		return new UnmodifiableMapImpl<>(map);
	}

	/** Returns an unmodifiable view of the sorted map. */
	@SuppressWarnings("unchecked")
	public static <K, V> UnmodifiableSortedMap<K, V> asUnmodifiable(SortedMap<K, ? extends V> map) {
		if (map instanceof UnmodifiableSortedMap<?, ?>) {
			return (UnmodifiableSortedMap<K, V>) map;
		}
		return new UnmodifiableSortedMapImpl<>(map);
	}

	/** Returns an unmodifiable, sorted copy of the collection. */
	public static <T extends Comparable<? super T>> UnmodifiableList<T> asSortedUnmodifiableList(
			Collection<? extends T> collection) {
		return asUnmodifiable(sort(collection));
	}

	/** Returns an empty unmodifiable list. */
	public static <T> UnmodifiableList<T> emptyList() {
		return asUnmodifiable(Collections.emptyList());
	}

	/** Returns an empty unmodifiable set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return asUnmodifiable(Collections.emptySet());
	}

	/** Returns an empty unmodifiable map. */
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return asUnmodifiable(Collections.emptyMap());
	}

	/** Returns the list or an empty list if it is null. */
	public static <T> List<T> emptyIfNull(@Nullable List<T> list) {
		if (list == null) {
			return emptyList();
		}
		return list;
	}

	/** Returns the set or an empty set if it is null. */
	public static <T> Set<T> emptyIfNull(@Nullable Set<T> set) {
		if (set == null) {
			return emptySet();
		}
		return set;
	}

	/** Returns the list or an empty list if it is null. */
	public static <T> List<T> emptyListIfNull(@Nullable List<T> list) {
		return emptyIfNull(list);
	}

	/** Returns a list with the optional's value, or an empty list if the optional is empty. */
	public static <T> List<T> emptyListIfEmpty(Optional<T> optional) {
		return optional.map(Collections::singletonList).orElseGet(CollectionUtils::emptyList);
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether the map is null or empty. */
	public static boolean isNullOrEmpty(@Nullable Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Returns whether the pair list is null or empty. */
	public static boolean isNullOrEmpty(@Nullable PairList<?, ?> pairList) {
		return pairList == null || pairList.isEmpty();
	}

	// ---------------------------------------------------------------- set operations

	/** Returns a new set with the elements of all collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T> first, Collection<? extends T>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<? extends T> other : others) {
			result.addAll(other);
		}
		return result;
	}

	/** Returns a new set with the elements of all given collections. */
	public static <T> Set<T> unionSetAll(Collection<? extends Collection<? extends T>> collections) {
		Set<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new enum set with the elements of both sets. */
	public static <E extends Enum<E>> EnumSet<E> enumUnionSet(Set<E> first, Set<E> second) {
		EnumSet<E> result = EnumSet.copyOf(first.isEmpty() ? second : first);
		result.addAll(first);
		result.addAll(second);
		return result;
	}

	/** Returns a new list with the elements of all collections (duplicates are kept). */
	@SafeVarargs
	public static <T> List<T> unionList(Collection<? extends T> first, Collection<? extends T>... others) {
		List<T> result = new ArrayList<>(first);
		for (Collection<? extends T> other : others) {
			result.addAll(other);
		}
		return result;
	}

	/** Returns a new set with the elements of the first collection that are in none of the other ones. */
	public static <T> HashSet<T> differenceSet(Collection<? extends T> collection, Collection<?>... toRemove) {
		HashSet<T> result = new HashSet<>(collection);
		for (Collection<?> other : toRemove) {
			removeAll(result, other);
		}
		return result;
	}

	/** Returns a new set with the elements of the first collection that are not in the second one. */
	public static <T> HashSet<T> subtract(Collection<? extends T> collection, Collection<?> toRemove) {
		return differenceSet(collection, toRemove);
	}

	/**
	 * Returns the elements of the first collection whose key (as computed by the key function) is not the key of any
	 * element of the second collection.
	 */
	public static <T, K> List<T> difference(Function<? super T, K> keyFunction, Collection<? extends T> collection,
			Collection<? extends T> toRemove) {
		Set<K> keysToRemove = mapToSet(toRemove, keyFunction);
		return filter(collection, element -> !keysToRemove.contains(keyFunction.apply(element)));
	}

	/** Returns a new set with the elements of the first collection that are contained in all other ones. */
	public static <T> HashSet<T> intersectionSet(Collection<? extends T> first, Collection<?>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<?> other : others) {
			if (other instanceof Set<?>) {
				result.retainAll(other);
			} else {
				result.retainAll(new HashSet<>(other));
			}
		}
		return result;
	}

	/**
	 * Removes all elements of the second collection from the first one. Unlike {@link Collection#removeAll(Collection)}
	 * this is fast for any kind of second collection. Returns whether the first collection was changed.
	 */
	public static boolean removeAll(Collection<?> collection, Collection<?> toRemove) {
		if (toRemove instanceof Set<?> set) {
			return collection.removeIf(set::contains);
		}
		Set<?> set = new HashSet<>(toRemove);
		return collection.removeIf(set::contains);
	}

	/** Returns whether the first collection contains any element of the second one. */
	public static boolean containsAny(Collection<?> collection, Collection<?> candidates) {
		return anyMatch(candidates, collection::contains);
	}

	/** Returns whether the first collection contains any element of the second one that is not in the third one. */
	public static boolean containsAnyBut(Collection<?> collection, Collection<?> candidates,
			Collection<?> excluded) {
		return anyMatch(candidates, candidate -> collection.contains(candidate) && !excluded.contains(candidate));
	}

	/** Returns the elements that occur more than once in the collection. */
	public static <T> Set<T> getDuplicates(Collection<? extends T> collection) {
		Set<T> seen = new HashSet<>();
		Set<T> duplicates = new HashSet<>();
		for (T element : collection) {
			if (!seen.add(element)) {
				duplicates.add(element);
			}
		}
		return duplicates;
	}

	// ---------------------------------------------------------------- maps

	/** Returns a new map from the values to the keys of the given map. */
	public static <K, V> Map<V, K> inverseMap(Map<K, V> map) {
		Map<V, K> result = new HashMap<>(computeHashMapCapacity(map.size(), 0.75f));
		map.forEach((key, value) -> result.put(value, key));
		return result;
	}

	/**
	 * Inverts a map from keys to collections of values: the result maps each value to the collection of keys it occurs
	 * with.
	 */
	public static <K, V, M extends Map<V, C>, C extends Collection<K>> M inverseMap(
			Map<K, ? extends Collection<V>> map, Supplier<M> mapFactory, Supplier<C> collectionFactory) {
		M result = mapFactory.get();
		map.forEach((key, values) -> {
			for (V value : values) {
				result.computeIfAbsent(value, v -> collectionFactory.get()).add(key);
			}
		});
		return result;
	}

	/**
	 * Chains two maps from keys to collections: each key of the first map is mapped to all values the second map
	 * holds for the first map's values.
	 */
	public static <A, B, C, M extends Map<A, D>, D extends Collection<C>> M calculateTransitiveMap(
			Map<A, ? extends Collection<B>> first, Map<B, ? extends Collection<C>> second, Supplier<M> mapFactory,
			Supplier<D> collectionFactory) {
		M result = mapFactory.get();
		first.forEach((key, intermediates) -> {
			D values = collectionFactory.get();
			for (B intermediate : intermediates) {
				Collection<C> targets = second.get(intermediate);
				if (targets != null) {
					values.addAll(targets);
				}
			}
			result.put(key, values);
		});
		return result;
	}

	/**
	 * Merges two maps: for each key of either map, the merger is called with the values from both maps (null where a
	 * map lacks the key).
	 */
	public static <K, V1, V2, R> Map<K, R> merge(Map<K, V1> first, Map<K, V2> second,
			BiFunction<? super @Nullable V1, ? super @Nullable V2, ? extends R> merger) {
		Map<K, R> result = new HashMap<>();
		for (K key : unionSet(first.keySet(), second.keySet())) {
			result.put(key, merger.apply(first.get(key), second.get(key)));
		}
		return result;
	}

	/** Returns a copy of the map without the entries for the given keys. */
	public static <K, V> Map<K, V> copyWithEntriesRemoved(Map<K, V> map, Collection<?> keysToRemove) {
		Map<K, V> result = new HashMap<>(map);
		removeAll(result.keySet(), keysToRemove);
		return result;
	}

	/** Returns the map's value for the key, computing and storing it first if absent. The function may throw. */
	public static <K, V, E extends Exception> V computeIfAbsentWithException(Map<K, V> map, K key,
			FunctionWithException<? super K, ? extends V, E> function) throws E {
		V value = map.get(key);
		if (value == null) {
			value = function.apply(key);
			V existing = map.putIfAbsent(key, value);
			if (existing != null) {
				return existing;
			}
		}
		return value;
	}

	/**
	 * Returns a merge function (e.g. for {@link Collectors#toMap(Function, Function, BinaryOperator, Supplier)}) that
	 * throws an {@link IllegalStateException} naming the duplicate, described by the given function.
	 */
	public static <T> BinaryOperator<T> throwingMerger(Function<? super T, ?> describer) {
		return (first, second) -> {
			throw new IllegalStateException("Duplicate key " + describer.apply(first));
		};
	}

	// ---------------------------------------------------------------- zipping

	/** Returns the pairs of elements at the same position of both lists, which must have the same size. */
	public static <S, T> List<Pair<S, T>> zip(List<? extends S> first, List<? extends T> second) {
		return CollectionUtils.<S, T> zipAsStream(first, second).collect(Collectors.toCollection(ArrayList::new));
	}

	/** Returns a stream of the pairs of elements at the same position of both lists, which must have the same size. */
	public static <S, T> Stream<Pair<S, T>> zipAsStream(List<? extends S> first, List<? extends T> second) {
		checkSameSize(first, second);
		return IntStream.range(0, first.size()).mapToObj(i -> new Pair<>(first.get(i), second.get(i)));
	}

	/** Returns a map from the keys to the values at the same position; both collections must have the same size. */
	public static <K, V> Map<K, V> zipAsMap(Collection<? extends K> keys, Collection<? extends V> values) {
		checkSameSize(keys, values);
		return zipToMap(keys.iterator(), values.iterator());
	}

	/** Returns a map from the keys to the values returned at the same position of both iterators. */
	public static <K, V> Map<K, V> zipToMap(Iterator<? extends K> keys, Iterator<? extends V> values) {
		Map<K, V> result = new HashMap<>();
		while (keys.hasNext() && values.hasNext()) {
			result.put(keys.next(), values.next());
		}
		if (keys.hasNext() || values.hasNext()) {
			throw new IllegalArgumentException("Keys and values differ in number.");
		}
		return result;
	}

	/** Throws an {@link IllegalArgumentException} if the collections differ in size. */
	private static void checkSameSize(Collection<?> first, Collection<?> second) {
		if (first.size() != second.size()) {
			throw new IllegalArgumentException(
					"Collections differ in size: " + first.size() + " vs. " + second.size());
		}
	}

	// ---------------------------------------------------------------- sorting and ordering

	/** Returns a new list with the elements in their natural order. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<? extends T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.sort(result);
		return result;
	}

	/** Returns a new list with the elements sorted by the comparator. */
	public static <T> List<T> sort(Collection<? extends T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Sorts the pair list in place by the natural order of the first values. */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> pairList) {
		pairList.sort(Comparator.comparing(Pair::getFirst));
	}

	/** Sorts the pair list in place by the second values. */
	public static <S, T> void sortBySecond(PairList<S, T> pairList, Comparator<? super T> comparator) {
		pairList.sort(Comparator.comparing(Pair::getSecond, comparator));
	}

	/** Returns a new list with the elements in reverse iteration order. */
	public static <T> List<T> reverse(Collection<? extends T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.reverse(result);
		return result;
	}

	/** Returns a comparator that compares lists lexicographically by the natural order of their elements. */
	public static <T extends Comparable<? super T>> Comparator<List<T>> getListComparator() {
		return getListComparator(Comparator.<T> naturalOrder());
	}

	/** Returns a comparator that compares lists lexicographically, comparing the elements by the given comparator. */
	public static <T> Comparator<List<T>> getListComparator(Comparator<? super T> elementComparator) {
		return (first, second) -> {
			int commonSize = Math.min(first.size(), second.size());
			for (int i = 0; i < commonSize; i++) {
				int result = elementComparator.compare(first.get(i), second.get(i));
				if (result != 0) {
					return result;
				}
			}
			return Integer.compare(first.size(), second.size());
		};
	}

	/** Returns a comparator that compares pairs by their first and then by their second value. */
	public static <S extends Comparable<? super S>, T extends Comparable<? super T>> Comparator<Pair<S, T>> getPairComparator() {
		return Comparator.<Pair<S, T>, S> comparing(Pair::getFirst).thenComparing(Pair::getSecond);
	}

	/**
	 * Sorts the nodes so that every node comes after the nodes returned by the dependency function for it (dependencies
	 * outside the given nodes are ignored). Returns the sorted nodes and the nodes that could not be sorted because they
	 * lie on or depend on a cycle.
	 */
	public static <T> Pair<List<T>, Set<T>> topSort(Collection<T> nodes,
			Function<? super T, ? extends @Nullable Collection<? extends T>> dependencies) {
		Map<T, Set<T>> dependents = new HashMap<>();
		Map<T, Integer> openDependencyCount = new LinkedHashMap<>();
		for (T node : nodes) {
			openDependencyCount.put(node, 0);
		}
		for (T node : nodes) {
			for (T dependency : emptyIfNullCollection(dependencies.apply(node))) {
				if (openDependencyCount.containsKey(dependency)
						&& dependents.computeIfAbsent(dependency, key -> new HashSet<>()).add(node)) {
					openDependencyCount.merge(node, 1, Integer::sum);
				}
			}
		}
		List<T> sorted = kahnSort(openDependencyCount, node -> dependents.getOrDefault(node, Set.of()));
		Set<T> unsorted = new LinkedHashSet<>(openDependencyCount.keySet());
		sorted.forEach(unsorted::remove);
		return new Pair<>(sorted, unsorted);
	}

	/**
	 * Like {@link #topSort(Collection, Function)}, but throws an {@link IllegalArgumentException} if the nodes contain
	 * a cycle.
	 */
	public static <T> List<T> topSortNoCyclesExpected(Collection<T> nodes,
			Function<? super T, ? extends @Nullable Collection<? extends T>> dependencies) {
		Pair<List<T>, Set<T>> result = topSort(nodes, dependencies);
		if (!result.getSecond().isEmpty()) {
			throw new IllegalArgumentException("Unexpected cycle among " + result.getSecond());
		}
		return result.getFirst();
	}

	/**
	 * Sorts the nodes from the bottom of the graph that the function spans: every node comes after the nodes returned
	 * by the function for it (e.g. a commit after its parents). Throws an {@link IllegalArgumentException} if the
	 * nodes contain a cycle.
	 */
	public static <T> List<T> bottomSortNoCyclesExpected(Collection<T> nodes,
			Function<? super T, ? extends @Nullable Collection<? extends T>> predecessors) {
		return topSortNoCyclesExpected(nodes, predecessors);
	}

	/**
	 * Sorts the nodes so that every node comes after its dependencies (nodes outside the given ones are ignored). The
	 * dependents function returns the nodes that depend on a node and the dependencies function the nodes it depends
	 * on. Whenever a cycle blocks the sorting, the first blocked node (in input order) is removed. Returns the sorted
	 * nodes and the removed nodes.
	 */
	public static <T> Pair<List<T>, Set<T>> topSortRemoveCycles(Collection<T> nodes,
			Function<? super T, ? extends @Nullable Collection<? extends T>> dependents,
			Function<? super T, ? extends @Nullable Collection<? extends T>> dependencies) {
		Map<T, Integer> openDependencyCount = new LinkedHashMap<>();
		for (T node : nodes) {
			openDependencyCount.put(node, 0);
		}
		for (T node : nodes) {
			int count = (int) emptyIfNullCollection(dependencies.apply(node)).stream().distinct()
					.filter(openDependencyCount::containsKey).count();
			openDependencyCount.put(node, count);
		}
		Function<T, Collection<? extends T>> dependentsOf = node -> emptyIfNullCollection(dependents.apply(node))
				.stream().distinct().toList();
		List<T> sorted = new ArrayList<>();
		Set<T> removed = new LinkedHashSet<>();
		while (true) {
			sorted.addAll(kahnSort(openDependencyCount, dependentsOf));
			if (openDependencyCount.isEmpty()) {
				return new Pair<>(sorted, removed);
			}
			T cycleNode = openDependencyCount.keySet().iterator().next();
			removed.add(cycleNode);
			openDependencyCount.put(cycleNode, 0);
			releaseDependents(cycleNode, openDependencyCount, dependentsOf, new ArrayDeque<>());
			openDependencyCount.remove(cycleNode);
		}
	}

	/**
	 * Kahn's algorithm: repeatedly takes the nodes without open dependencies (in the map's order) and reduces the counts
	 * of their dependents. The taken nodes are removed from the map, so nodes on cycles remain there.
	 */
	private static <T> List<T> kahnSort(Map<T, Integer> openDependencyCount,
			Function<? super T, ? extends Collection<? extends T>> dependents) {
		Queue<T> ready = new ArrayDeque<>();
		openDependencyCount.forEach((node, count) -> {
			if (count == 0) {
				ready.add(node);
			}
		});
		List<T> sorted = new ArrayList<>();
		while (!ready.isEmpty()) {
			T node = ready.poll();
			sorted.add(node);
			releaseDependents(node, openDependencyCount, dependents, ready);
			openDependencyCount.remove(node);
		}
		return sorted;
	}

	/** Reduces the open dependency counts of the node's dependents and adds those without any left to the queue. */
	private static <T> void releaseDependents(T node, Map<T, Integer> openDependencyCount,
			Function<? super T, ? extends Collection<? extends T>> dependents, Queue<T> ready) {
		for (T dependent : dependents.apply(node)) {
			Integer count = openDependencyCount.get(dependent);
			if (count == null || dependent.equals(node) || count == 0) {
				continue;
			}
			openDependencyCount.put(dependent, count - 1);
			if (count == 1) {
				ready.add(dependent);
			}
		}
	}

	/** Returns the collection or an empty one if it is null. */
	private static <T> Collection<? extends T> emptyIfNullCollection(@Nullable Collection<? extends T> collection) {
		if (collection == null) {
			return List.of();
		}
		return collection;
	}

	// ---------------------------------------------------------------- list access

	/** Returns the last element of the list. */
	public static <T> T getLast(List<T> list) {
		return list.getLast();
	}

	/** Returns any (the first iterated) element, or null if there is none. */
	public static <T> @Nullable T getAny(Iterable<T> iterable) {
		return Iterables.getFirst(iterable, null);
	}

	/** Returns a new list with all elements but the first. */
	public static <T> List<T> getRest(List<T> list) {
		return subListFrom(list, 1);
	}

	/** Returns a new list with the elements from the given index on. */
	public static <T> List<T> subListFrom(List<T> list, int fromIndex) {
		return new ArrayList<>(list.subList(fromIndex, list.size()));
	}

	/** Returns a new list with at most the first given number of elements. */
	public static <T> List<T> limit(List<T> list, int maxSize) {
		return new ArrayList<>(list.subList(0, Math.min(maxSize, list.size())));
	}

	/** Same as {@link #limit(List, int)} with the arguments the other way around. */
	public static <T> List<T> limitList(int maxSize, List<T> list) {
		return limit(list, maxSize);
	}

	/** Removes all elements beyond the given size from the list. */
	public static void truncateEnd(List<?> list, int size) {
		if (list.size() > size) {
			list.subList(size, list.size()).clear();
		}
	}

	/** Returns whether the index is valid for the list. */
	public static boolean isValidIndex(int index, List<?> list) {
		return index >= 0 && index < list.size();
	}

	/** Returns the indices of the null elements of the list. */
	public static List<Integer> getNullIndices(List<?> list) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the elements at the given indices. */
	public static <T> List<T> getIndices(List<T> list, List<Integer> indices) {
		return map(indices, list::get);
	}

	/** Sets the values (in order) at the given indices of the list; both must have the same size. */
	public static <T> void setValuesAtIndices(List<T> list, List<Integer> indices, List<? extends T> values) {
		checkSameSize(indices, values);
		for (int i = 0; i < indices.size(); i++) {
			list.set(indices.get(i), values.get(i));
		}
	}

	/** Returns a new list without the elements at the given indices. */
	public static <T> List<T> returnListWithoutGivenIndices(List<T> list, Set<Integer> indices) {
		List<T> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (!indices.contains(i)) {
				result.add(list.get(i));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- collectors

	/** Returns a collector into an {@link ArrayList}. */
	public static <T> Collector<T, ?, ArrayList<T>> toArrayList() {
		return Collectors.toCollection(ArrayList::new);
	}

	/** Returns a collector into an {@link UnmodifiableList}. */
	public static <T> Collector<T, ?, UnmodifiableList<T>> toUnmodifiableList() {
		return Collectors.collectingAndThen(toArrayList(), CollectionUtils::asUnmodifiable);
	}

	/** Returns a collector into an {@link EnumSet}. */
	public static <E extends Enum<E>> Collector<E, ?, EnumSet<E>> toEnumSet(Class<E> enumType) {
		return Collectors.toCollection(() -> EnumSet.noneOf(enumType));
	}

	/** Returns a collector that returns the only element and throws if there is none or more than one. */
	public static <T> Collector<T, ?, T> toOnlyElement() {
		return MoreCollectors.onlyElement();
	}

	/** Returns a collector that returns the first element, if any. */
	public static <T> Collector<T, ?, Optional<T>> toFirst() {
		return Collectors.reducing((first, second) -> first);
	}

	// ---------------------------------------------------------------- strings

	/**
	 * Splits the string at unescaped {@link #MULTI_VALUE_DELIMITER}s, optionally trimming each value.
	 */
	public static List<String> parseMultiValueStringToList(String value, boolean trim) {
		List<String> values = StringUtils.splitWithEscapeCharacter(value, MULTI_VALUE_DELIMITER);
		if (trim) {
			return map(values, String::trim);
		}
		return values;
	}

	/**
	 * Splits each of the strings at unescaped {@link #MULTI_VALUE_DELIMITER}s and returns all values, optionally
	 * trimming each value.
	 */
	public static List<String> parseMultiValueStringToList(Collection<String> values, boolean trim) {
		List<String> result = new ArrayList<>();
		for (String value : values) {
			result.addAll(parseMultiValueStringToList(value, trim));
		}
		return result;
	}
}

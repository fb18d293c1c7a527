package org.solmerio.lib.commons.collections;

import java.util.function.Function;
import java.util.stream.Collector;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Collectors into a {@link ListMap}. */
public class ListMapCollector {

	/** Constructor. */
	private ListMapCollector() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a collector that adds each element to the list of its key. */
	public static <T, K> Collector<T, ?, ListMap<K, T>> groupingBy(Function<? super T, ? extends K> keyMapper) {
		return collect(keyMapper, Function.identity());
	}

	/** Returns a collector that adds the value of each element to the list of its key. */
	public static <T, K, V> Collector<T, ?, ListMap<K, V>> collect(Function<? super T, ? extends K> keyMapper,
			Function<? super T, ? extends V> valueMapper) {
		return Collector.of(ListMap::new,
				(listMap, element) -> listMap.add(keyMapper.apply(element), valueMapper.apply(element)),
				(first, second) -> {
					first.addAll(second);
					return first;
				});
	}
}

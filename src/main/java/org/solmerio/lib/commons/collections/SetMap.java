package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serial;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Map from keys to sets of values.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** How the value sets are created. */
	private final ESetFactory setFactory;

	/** Constructor using hash sets for the values. */
	public SetMap() {
		this(ESetFactory.HASHSET);
	}

	/** Constructor using the given kind of set for the values. */
	public SetMap(ESetFactory setFactory) {
		this(new HashMap<>(), setFactory);
	}

	/** Constructor with the keys and values of the given map (in new hash sets). */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public SetMap(Map<K, ? extends Collection<? extends V>> map) {
		this();
		map.forEach(this::addAll);
	}

	/**
	 * Constructor with the values of all given set maps (in new sets of the kind used by the first one, or hash sets if
	 * none is given).
	 */
	@SafeVarargs
	public SetMap(SetMap<K, ? extends V>... setMaps) {
		this(setMaps.length == 0 ? ESetFactory.HASHSET : setMaps[0].setFactory);
		for (SetMap<K, ? extends V> setMap : setMaps) {
			addAll(setMap);
		}
	}

	/** Constructor using the given (empty) map and kind of set for the values. */
	protected SetMap(Map<K, Set<V>> map, ESetFactory setFactory) {
		super(map);
		this.setFactory = setFactory;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<V> createNewCollection() {
		return setFactory.createSet();
	}

	/** Returns the set of the key, or an empty (unmodifiable) set if there is none. */
	public Set<V> getCollectionOrEmpty(K key) {
		return getCollectionOrElse(key, CollectionUtils.emptySet());
	}

	/** Returns a new set with the values of all keys. */
	public Set<V> getValues() {
		Set<V> result = setFactory.createSet();
		getCollections().forEach(result::addAll);
		return result;
	}

	/** Returns a new set map from each value to the keys it belongs to. */
	public SetMap<V, K> invert() {
		SetMap<V, K> result = new SetMap<>(setFactory);
		for (Map.Entry<K, Set<V>> entry : this) {
			for (V value : entry.getValue()) {
				result.add(value, entry.getKey());
			}
		}
		return result;
	}

	/** Returns a new set map with the keys mapped; the values of keys that map to the same key are merged. */
	public <R> SetMap<R, V> mapKeys(Function<? super K, ? extends R> mapper) {
		SetMap<R, V> result = new SetMap<>(setFactory);
		for (Map.Entry<K, Set<V>> entry : this) {
			result.addAll(mapper.apply(entry.getKey()), entry.getValue());
		}
		return result;
	}

	/** Returns a new set map with each value mapped; values of a key that map to the same value are merged. */
	public <R> SetMap<K, R> mapValues(Function<? super V, ? extends R> mapper) {
		SetMap<K, R> result = new SetMap<>(setFactory);
		for (Map.Entry<K, Set<V>> entry : this) {
			for (V value : entry.getValue()) {
				result.add(entry.getKey(), mapper.apply(value));
			}
		}
		return result;
	}

	/** The kinds of sets used for the values. */
	public enum ESetFactory {

		/** {@link HashSet}. */
		HASHSET(HashSet::new),

		/** Set based on object identity instead of equality. */
		IDENTITY_HASHSET(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

		/** Creates the sets. */
		private final Supplier<Set<?>> factory;

		/** Constructor. */
		ESetFactory(Supplier<Set<?>> factory) {
			this.factory = factory;
		}

		/** Creates a new empty set. */
		@SuppressWarnings("unchecked")
		/* package */ <V> Set<V> createSet() {
			return (Set<V>) factory.get();
		}
	}
}

package org.solmerio.engine.persistence.index.collections;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Serializer of {@link CounterSet}s whose keys are abbreviated to integers (e.g. by a storage abbreviator). Layout, all
 * as 4-byte integers: the total of the counts (see {@link #deserializeCounterSetSize(byte[])}), the number of keys,
 * the abbreviated keys, then the counts in the order of the keys.
 */
public class CounterSetSerializer<T> implements ISerializer<CounterSet<T>, byte[]> {

	/** Abbreviates a batch of keys, keeping their order. */
	private final FunctionWithException<Collection<T>, List<Integer>, StorageException> abbreviator;

	/** Restores a batch of keys from their abbreviations, keeping their order. */
	private final FunctionWithException<Collection<Integer>, List<T>, StorageException> unabbreviator;

	/** Constructor. */
	public CounterSetSerializer(FunctionWithException<Collection<T>, List<Integer>, StorageException> abbreviator,
			FunctionWithException<Collection<Integer>, List<T>, StorageException> unabbreviator) {
		this.abbreviator = abbreviator;
		this.unabbreviator = unabbreviator;
	}

	/**
	 * Returns the size of a serialized counter set, i.e. the total of its counts, without deserializing it; 0 for a
	 * missing value.
	 */
	public static int deserializeCounterSetSize(byte @Nullable [] value) {
		if (value == null) {
			return 0;
		}
		return ByteBuffer.wrap(value).getInt();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] serialize(CounterSet<T> value) throws StorageException {
		List<T> keys = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		for (Pair<T, Integer> entry : value) {
			keys.add(entry.getFirst());
			counts.add(entry.getSecond());
		}
		List<Integer> abbreviatedKeys = abbreviator.apply(keys);
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES * (2 + 2 * keys.size()));
		buffer.putInt(value.getTotal());
		buffer.putInt(keys.size());
		abbreviatedKeys.forEach(buffer::putInt);
		counts.forEach(buffer::putInt);
		return buffer.array();
	}

	/** {@inheritDoc} */
	@Override
	public CounterSet<T> deserialize(byte[] serialized) throws StorageException {
		ByteBuffer buffer = ByteBuffer.wrap(serialized);
		int total = buffer.getInt();
		int size = buffer.getInt();
		List<Integer> abbreviatedKeys = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			abbreviatedKeys.add(buffer.getInt());
		}
		List<T> keys = unabbreviator.apply(abbreviatedKeys);
		Map<T, Integer> counts = new LinkedHashMap<>();
		for (T key : keys) {
			counts.put(key, buffer.getInt());
		}
		return CounterSet.fromMapAndTotal(counts, total);
	}
}

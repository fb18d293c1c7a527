package org.solmerio.engine.persistence.store.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for deserializers of byte arrays written by a {@link StringAbbreviationSerializerBase}. To resolve the
 * numbers of many entries with one storage access, the numbers of all entries can be registered first with
 * {@link #extractStringIdsToLoadIntoUnAbbreviationMap(byte[], int)}; the first {@link #deserialize(byte[], int)} then
 * resolves them all.
 */
public abstract class StringAbbreviationDeserializerBase<T> {

	/** The abbreviator resolving the numbers. */
	private final StorageStringAbbreviator stringAbbreviator;

	/** The strings of the resolved numbers by number. */
	private final Map<Integer, String> unAbbreviationMap = new HashMap<>();

	/** The registered numbers not resolved yet. */
	private final Set<Integer> pendingIds = new HashSet<>();

	/** Constructor. */
	protected StringAbbreviationDeserializerBase(StorageStringAbbreviator stringAbbreviator) {
		this.stringAbbreviator = stringAbbreviator;
	}

	/** Returns the numbers of the abbreviated strings of the entry at the offset. */
	protected abstract Collection<Integer> extractUnAbbreviationIds(byte[] bytes, int offset);

	/** Deserializes the entry at the offset, looking up its strings in the given map. */
	protected abstract T deserializeFromByteArrayInternal(byte[] bytes, int offset,
			Map<Integer, String> unAbbreviationMap);

	/** Registers the numbers of the entry at the offset to be resolved with the next deserialization. */
	public void extractStringIdsToLoadIntoUnAbbreviationMap(byte[] bytes, int offset) {
		for (Integer id : extractUnAbbreviationIds(bytes, offset)) {
			if (!unAbbreviationMap.containsKey(id)) {
				pendingIds.add(id);
			}
		}
	}

	/** Deserializes the entry at the offset, resolving all registered numbers and those of the entry first. */
	public T deserialize(byte[] bytes, int offset) throws StorageException {
		extractStringIdsToLoadIntoUnAbbreviationMap(bytes, offset);
		if (!pendingIds.isEmpty()) {
			unAbbreviationMap.putAll(stringAbbreviator.buildUnabbreviationMap(pendingIds));
			pendingIds.clear();
		}
		return deserializeFromByteArrayInternal(bytes, offset, unAbbreviationMap);
	}
}

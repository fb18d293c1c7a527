package org.solmerio.engine.persistence.store.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for serializers writing elements to byte arrays with their strings replaced by the numbers of a
 * {@link StorageStringAbbreviator}. The strings of all elements to serialize are abbreviated at once when the
 * serializer is created, so serializing an element needs no further storage access.
 */
public abstract class StringAbbreviationSerializerBase<T> {

	/** The numbers of the strings of the elements by string. */
	private final Map<String, Integer> abbreviationMap;

	/** Constructor abbreviating the strings of all given elements. */
	protected StringAbbreviationSerializerBase(StorageStringAbbreviator stringAbbreviator, List<T> elements)
			throws StorageException {
		Set<String> strings = new LinkedHashSet<>();
		for (T element : elements) {
			strings.addAll(getStringsToAbbreviate(element));
		}
		abbreviationMap = stringAbbreviator.buildAbbreviationMap(strings);
	}

	/** Returns the strings of the element that are abbreviated; none for <code>null</code>. */
	public abstract List<String> getStringsToAbbreviate(@Nullable T element);

	/** Serializes the element, looking up the numbers of its strings in the given map. */
	protected abstract byte @NonNull [] serializeToByteArrayInternal(T element, Map<String, Integer> abbreviationMap);

	/** Serializes the element, which must be one of the elements given to the constructor. */
	public byte @NonNull [] serialize(T element) {
		return serializeToByteArrayInternal(element, abbreviationMap);
	}
}

package org.solmerio.engine.persistence.index.keyed;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Types of the values of keyed objects. All values are stored as strings; lists are stored comma-separated
 * ({@code a,b}) and maps as comma-separated {@code key=value} entries ({@code k1=v1,k2=v2}).
 */
public enum EKeyedObjectType {

	/** Plain text. */
	STRING,

	/** A decimal number. */
	NUMBER,

	/** A date, stored as ISO date ({@code 2024-01-31}) or as milliseconds since the epoch. */
	DATE,

	/** A comma-separated list of texts. */
	STRING_LIST,

	/** A comma-separated list of numbers. */
	NUMBER_LIST,

	/** A comma-separated list of {@code key=text} entries. */
	STRING_MAP,

	/** A comma-separated list of {@code key=number} entries. */
	NUMBER_MAP;

	/** Returns the string form of a list value: the elements' strings joined by commas. */
	public static String collectionToListString(Collection<?> collection) {
		return collection.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	/** Returns the string form of a map value: {@code key=value} entries joined by commas, in the map's order. */
	public static String mapToMapString(Map<?, ?> map) {
		return map.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
				.collect(Collectors.joining(","));
	}

	/** Returns whether values of this type are lists or maps of several elements. */
	public boolean isMultiValued() {
		return this != STRING && this != NUMBER && this != DATE;
	}
}

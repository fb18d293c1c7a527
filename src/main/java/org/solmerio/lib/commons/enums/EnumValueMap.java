package org.solmerio.lib.commons.enums;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Maps the constant names of an enum to the constants. Unlike {@link Enum#valueOf(Class, String)}, an unknown name
 * yields {@code null} instead of an exception, and the lookup is a single hash map access.
 */
public class EnumValueMap<E extends Enum<E>> {

	/** The constants by name. */
	private final Map<String, E> valuesByName = new HashMap<>();

	/** Constructor. */
	public EnumValueMap(Class<E> enumType) {
		for (E value : enumType.getEnumConstants()) {
			valuesByName.put(value.name(), value);
		}
	}

	/** Returns the constant with exactly the given name, or {@code null} if there is none. */
	public @Nullable E valueOf(String name) {
		return valuesByName.get(name);
	}
}

package org.solmerio.lib.commons.enums;

import java.util.Collection;
import java.util.EnumSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Lookup of enum constants by name, returning {@code null} instead of throwing for unknown names.
 */
public class EnumUtils {

	private EnumUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the constant with exactly the given name, or {@code null} if there is none (or the name is null). */
	public static <E extends Enum<E>> @Nullable E valueOf(Class<E> enumType, @Nullable String name) {
		return org.apache.commons.lang3.EnumUtils.getEnum(enumType, name);
	}

	/**
	 * Returns the constant whose name equals the given name ignoring case, or {@code null} if there is none (or the
	 * name is null).
	 */
	public static <E extends Enum<E>> @Nullable E valueOfIgnoreCase(Class<E> enumType, @Nullable String name) {
		return org.apache.commons.lang3.EnumUtils.getEnumIgnoreCase(enumType, name);
	}

	/** Returns whether the enum has a constant with exactly the given name. */
	public static <E extends Enum<E>> boolean isValidEnum(Class<E> enumType, @Nullable String name) {
		return org.apache.commons.lang3.EnumUtils.isValidEnum(enumType, name);
	}

	/** Returns whether the enum has a constant whose name equals the given name ignoring case. */
	public static <E extends Enum<E>> boolean isValidEnumIgnoreCase(Class<E> enumType, @Nullable String name) {
		return org.apache.commons.lang3.EnumUtils.isValidEnumIgnoreCase(enumType, name);
	}

	/** Returns the constants with the given names; names that match no constant exactly are ignored. */
	public static <E extends Enum<E>> EnumSet<E> valuesOf(Class<E> enumType, Collection<String> names) {
		EnumSet<E> result = EnumSet.noneOf(enumType);
		for (String name : names) {
			E value = valueOf(enumType, name);
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Copies the given constants into a new {@link EnumSet}. Unlike {@link EnumSet#copyOf(Collection)}, this also
	 * works for {@code null} and for an empty collection that is no {@link EnumSet}; both give an empty set.
	 */
	public static <E extends Enum<E>> EnumSet<E> safeCopyOf(@Nullable Collection<E> values, Class<E> enumType) {
		EnumSet<E> result = EnumSet.noneOf(enumType);
		if (values != null) {
			result.addAll(values);
		}
		return result;
	}
}

package eu.galriro.check.framework.util.cpp;

import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Knows the C/C++ built-in and fixed-width data types and their sizes in bytes. Sizes of types
 * whose size equals the machine word (long, size_t, pointers, ...) depend on the word size of the
 * architecture; types whose size varies between platforms otherwise (long double, wchar_t) have
 * no known size.
 */
public class BinarySizeCheckUtils {

	/** Marker size of the types whose size is the machine word size. */
	private static final int WORD_SIZE = -1;

	/** Marker size of the types without a platform-independent size. */
	private static final int UNKNOWN_SIZE = 0;

	/** The supported types (with blanks between words) and their sizes in bytes. */
	private static final Map<String, Integer> TYPE_SIZES = Map.ofEntries(Map.entry("bool", 1), Map.entry("char", 1),
			Map.entry("signed char", 1), Map.entry("unsigned char", 1), Map.entry("short", 2),
			Map.entry("short int", 2), Map.entry("signed short", 2), Map.entry("signed short int", 2),
			Map.entry("unsigned short", 2), Map.entry("unsigned short int", 2), Map.entry("int", 4),
			Map.entry("signed", 4), Map.entry("signed int", 4), Map.entry("unsigned", 4),
			Map.entry("unsigned int", 4), Map.entry("long", WORD_SIZE), Map.entry("long int", WORD_SIZE),
			Map.entry("signed long", WORD_SIZE), Map.entry("signed long int", WORD_SIZE),
			Map.entry("unsigned long", WORD_SIZE), Map.entry("unsigned long int", WORD_SIZE),
			Map.entry("long long", 8), Map.entry("long long int", 8), Map.entry("signed long long", 8),
			Map.entry("signed long long int", 8), Map.entry("unsigned long long", 8),
			Map.entry("unsigned long long int", 8), Map.entry("float", 4), Map.entry("double", 8),
			Map.entry("long double", UNKNOWN_SIZE), Map.entry("wchar_t", UNKNOWN_SIZE), Map.entry("char8_t", 1),
			Map.entry("char16_t", 2), Map.entry("char32_t", 4), Map.entry("int8_t", 1), Map.entry("uint8_t", 1),
			Map.entry("int16_t", 2), Map.entry("uint16_t", 2), Map.entry("int32_t", 4), Map.entry("uint32_t", 4),
			Map.entry("int64_t", 8), Map.entry("uint64_t", 8), Map.entry("size_t", WORD_SIZE),
			Map.entry("ssize_t", WORD_SIZE), Map.entry("ptrdiff_t", WORD_SIZE), Map.entry("intptr_t", WORD_SIZE),
			Map.entry("uintptr_t", WORD_SIZE));

	/** Constructor. */
	private BinarySizeCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the type (words separated by single blanks, e.g. "unsigned long") is a
	 * supported data type, or a pointer to one (e.g. "int*").
	 */
	public static boolean isSupportedType(String type) {
		return TYPE_SIZES.containsKey(withoutPointer(type));
	}

	/**
	 * Returns the size in bytes of the supported type on an architecture with the given word size,
	 * or an empty optional if it is not supported or its size depends on the platform. Pointers
	 * have the word size.
	 */
	public static Optional<Integer> determineSizeOfType(String type, int architectureWordSizeInBytes) {
		if (!withoutPointer(type).equals(type) && isSupportedType(type)) {
			return Optional.of(architectureWordSizeInBytes);
		}
		Integer size = TYPE_SIZES.get(type);
		if (size == null || size == UNKNOWN_SIZE) {
			return Optional.empty();
		}
		if (size == WORD_SIZE) {
			return Optional.of(architectureWordSizeInBytes);
		}
		return Optional.of(size);
	}

	/** Returns the type without trailing pointer markers. */
	private static String withoutPointer(String type) {
		return type.replaceAll("[\\s*]+$", "");
	}
}

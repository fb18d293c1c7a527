package org.solmerio.lib.commons.io;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.OptionalLong;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for byte arrays, e.g. for building and parsing keys of key-value stores. Numbers are encoded in
 * big-endian byte order (so the byte-wise order of non-negative numbers matches their numeric order).
 */
public class ByteArrayUtils {

	/** An empty byte array. */
	public static final byte[] EMPTY_ARRAY = new byte[0];

	/** The magic bytes at the start of a (non-empty) ZIP file: "PK\3\4". */
	private static final byte[] ZIP_MAGIC_BYTES = { 'P', 'K', 3, 4 };

	private ByteArrayUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Encodes the int as 4 bytes. */
	public static byte[] intToByteArray(int value) {
		return Ints.toByteArray(value);
	}

	/** Encodes the ints as 4 bytes each, one after another. */
	public static byte[] intsToByteArray(int... values) {
		byte[] result = new byte[values.length * Integer.BYTES];
		for (int i = 0; i < values.length; i++) {
			storeIntInArray(values[i], result, i * Integer.BYTES);
		}
		return result;
	}

	/** Encodes the long as 8 bytes. */
	public static byte[] longToByteArray(long value) {
		return Longs.toByteArray(value);
	}

	/** Decodes an int from the (at least) 4 bytes of the array. */
	public static int byteArrayToInt(byte[] bytes) {
		return Ints.fromByteArray(bytes);
	}

	/** Decodes a long from the (at least) 8 bytes of the array. */
	public static long byteArrayToLong(byte[] bytes) {
		return Longs.fromByteArray(bytes);
	}

	/** Decodes a long from the array, or returns empty for {@code null}. */
	public static OptionalLong byteArrayToOptionalLong(byte @Nullable [] bytes) {
		if (bytes == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(byteArrayToLong(bytes));
	}

	/** Decodes an int from the first 4 bytes of the array. */
	public static int readIntFromStartOfArray(byte[] bytes) {
		return getIntFromByteArray(bytes, 0);
	}

	/** Decodes an int from the 4 bytes starting at the offset. */
	public static int getIntFromByteArray(byte[] bytes, int offset) {
		return Ints.fromBytes(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
	}

	/** Decodes a long from the 8 bytes starting at the offset. */
	public static long getLongFromByteArray(byte[] bytes, int offset) {
		return Longs.fromBytes(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3],
				bytes[offset + 4], bytes[offset + 5], bytes[offset + 6], bytes[offset + 7]);
	}

	/** Decodes a double from the 8 bytes starting at the offset. */
	public static double getDoubleFromByteArray(byte[] bytes, int offset) {
		return Double.longBitsToDouble(getLongFromByteArray(bytes, offset));
	}

	/** Writes the int as 4 bytes into the array, starting at the offset. */
	public static void storeIntInArray(int value, byte[] bytes, int offset) {
		putIntIntoByteArray(bytes, offset, value);
	}

	/** Writes the int as 4 bytes into the array, starting at the offset. */
	public static void putIntIntoByteArray(byte[] bytes, int offset, int value) {
		System.arraycopy(Ints.toByteArray(value), 0, bytes, offset, Integer.BYTES);
	}

	/** Writes the long as 8 bytes into the array, starting at the offset. */
	public static void putLongIntoByteArray(byte[] bytes, int offset, long value) {
		System.arraycopy(Longs.toByteArray(value), 0, bytes, offset, Long.BYTES);
	}

	/** Writes the double as 8 bytes into the array, starting at the offset. */
	public static void putDoubleIntoByteArray(byte[] bytes, int offset, double value) {
		putLongIntoByteArray(bytes, offset, Double.doubleToLongBits(value));
	}

	/** Encodes the list as 4 bytes per element. */
	public static byte[] serializeIntegerList(List<Integer> values) {
		return intsToByteArray(Ints.toArray(values));
	}

	/** Decodes a list written by {@link #serializeIntegerList(List)}. */
	public static List<Integer> deserializeIntegerList(byte[] bytes) {
		List<Integer> result = new ArrayList<>(bytes.length / Integer.BYTES);
		for (int offset = 0; offset < bytes.length; offset += Integer.BYTES) {
			result.add(getIntFromByteArray(bytes, offset));
		}
		return result;
	}

	/** Returns the concatenation of the arrays. */
	public static byte[] concat(byte[]... arrays) {
		return Bytes.concat(arrays);
	}

	/** Returns the concatenation of the arrays. */
	public static byte[] concat(List<byte[]> arrays) {
		return Bytes.concat(arrays.toArray(byte[][]::new));
	}

	/** Returns whether the array starts with the prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] array) {
		return prefix.length <= array.length && Arrays.equals(prefix, 0, prefix.length, array, 0, prefix.length);
	}

	/** Returns the array without its first {@code prefix.length} bytes; the array must start with the prefix. */
	public static byte[] removePrefix(byte[] prefix, byte[] array) {
		return Arrays.copyOfRange(array, prefix.length, array.length);
	}

	/** Returns the first {@code length} bytes of the array. */
	public static byte[] truncate(byte[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/** Returns whether the array contains the given bytes as contiguous part. */
	public static boolean contains(byte[] part, byte[] array) {
		return Bytes.indexOf(array, part) >= 0;
	}

	/**
	 * Returns the index of the first occurrence of the pattern in the array at or after the start index, or
	 * -1 if there is none.
	 */
	public static int indexOf(byte[] pattern, byte[] array, int startIndex) {
		return indexOf(pattern, array, startIndex, array.length);
	}

	/**
	 * Returns the index of the first occurrence of the pattern that lies completely within the array range
	 * from the start index (inclusive) to the end index (exclusive, capped at the array length), or -1 if
	 * there is none.
	 */
	public static int indexOf(byte[] pattern, byte[] array, int startIndex, int endIndex) {
		int end = Math.min(endIndex, array.length);
		for (int i = Math.max(0, startIndex); i + pattern.length <= end; i++) {
			if (Arrays.equals(pattern, 0, pattern.length, array, i, i + pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	/** Splits the array at every occurrence of the separator. */
	public static List<byte[]> split(byte[] array, byte[] separator) {
		return split(array, separator, Integer.MAX_VALUE);
	}

	/**
	 * Splits the array at the occurrences of the separator into at most {@code limit} parts; the last part
	 * holds the rest of the array, including further separators.
	 */
	public static List<byte[]> split(byte[] array, byte[] separator, int limit) {
		List<byte[]> parts = new ArrayList<>();
		int start = 0;
		int index;
		while (parts.size() < limit - 1 && (index = indexOf(separator, array, start)) >= 0) {
			parts.add(Arrays.copyOfRange(array, start, index));
			start = index + separator.length;
		}
		parts.add(Arrays.copyOfRange(array, start, array.length));
		return parts;
	}

	/** Returns whether the bytes start with the magic bytes of a ZIP file. */
	public static boolean startsWithZipMagicBytes(byte[] bytes) {
		return isPrefix(ZIP_MAGIC_BYTES, bytes);
	}

	/** Returns the bytes as lower-case hex pairs separated by spaces, e.g. "0a ff 10". */
	public static String hexDump(byte[] bytes) {
		return HexFormat.ofDelimiter(" ").formatHex(bytes);
	}
}

/*
 * Thin helpers over the xxHash factory for one-shot and streaming hashes of byte arrays and
 * strings. Every hash uses seed 0, so a streaming hash fed the same bytes matches xxhash64 on the
 * whole array.
 */
package com.melnevo.core.utils;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.solmerio.lib.commons.string.StringUtils;

public class XXHashUtils {

	private static final XXHashFactory FACTORY = XXHashFactory.fastestInstance();

	public static long xxhash64(byte[] data) {
		return FACTORY.hash64().hash(data, 0, data.length, 0);
	}

	public static int hash32(byte[] data) {
		return FACTORY.hash32().hash(data, 0, data.length, 0);
	}

	public static long xxhash64(String string) {
		return xxhash64(StringUtils.stringToBytes(string));
	}

	public static StreamingXXHash64 streamingHash64() {
		return FACTORY.newStreamingHash64(0);
	}

	public static void updateHash(StreamingXXHash64 hash, byte[] data) {
		hash.update(data, 0, data.length);
	}

	public static void updateHash(StreamingXXHash64 hash, String s) {
		updateHash(hash, StringUtils.stringToBytes(s));
	}

	public static String asReadableString(StreamingXXHash64 hash) {
		// Hex without padding: a value of 255 gives ff, and negative values print as unsigned, so
		// -1 prints as sixteen f digits.
		return Long.toHexString(hash.getValue());
	}

}

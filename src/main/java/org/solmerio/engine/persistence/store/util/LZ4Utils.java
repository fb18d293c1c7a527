package org.solmerio.engine.persistence.store.util;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import java.util.Arrays;

import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * LZ4 block compression of byte arrays. A compressed array is the 4-byte (big-endian) length of the original data
 * followed by the LZ4 block.
 */
public class LZ4Utils {

	/** The largest input LZ4 can compress. */
	private static final int MAX_INPUT_SIZE = 0x7E000000;

	/** Length of the header holding the original length. */
	private static final int HEADER_LENGTH = Integer.BYTES;

	/** The compressor. */
	private static final LZ4Compressor COMPRESSOR = LZ4Factory.fastestInstance().fastCompressor();

	/** The decompressor. */
	private static final LZ4FastDecompressor DECOMPRESSOR = LZ4Factory.fastestInstance().fastDecompressor();

	private LZ4Utils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether data of the given size can be compressed. */
	public static boolean isCompressibleSize(long size) {
		return size >= 0 && size <= MAX_INPUT_SIZE;
	}

	/** Compresses the data. */
	public static byte[] compress(byte[] data) {
		byte[] compressed = new byte[HEADER_LENGTH + COMPRESSOR.maxCompressedLength(data.length)];
		ByteArrayUtils.putIntIntoByteArray(compressed, 0, data.length);
		int length = COMPRESSOR.compress(data, 0, data.length, compressed, HEADER_LENGTH);
		return Arrays.copyOf(compressed, HEADER_LENGTH + length);
	}

	/**
	 * Decompresses data written by {@link #compress(byte[])}.
	 *
	 * @throws net.jpountz.lz4.LZ4Exception
	 *             if the data is not a valid compressed array.
	 */
	public static byte[] decompress(byte[] compressed) {
		int length = ByteArrayUtils.getIntFromByteArray(compressed, 0);
		return DECOMPRESSOR.decompress(compressed, HEADER_LENGTH, length);
	}
}

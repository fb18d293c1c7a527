package org.solmerio.lib.commons.io;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An output stream that collects the written bytes in a list of fixed-size chunks, so that large contents
 * need no single large array and no copying when growing. Only the last chunk may be partly filled; see
 * {@link #getLastChunkSize()}.
 */
public class ChunkOutputStream extends OutputStream {

	/** The default size of a chunk. */
	private static final int DEFAULT_CHUNK_SIZE = 64 * 1024;

	/** The size of each chunk. */
	private final int chunkSize;

	/** The chunks written so far. */
	private final List<byte[]> chunks = new ArrayList<>();

	/** The number of bytes used in the last chunk. */
	private int lastChunkSize;

	/** Constructor with the default chunk size of 64 KiB. */
	public ChunkOutputStream() {
		this.chunkSize = DEFAULT_CHUNK_SIZE;
		this.lastChunkSize = chunkSize;
	}

	@Override
	public void write(int b) {
		ensureSpaceInLastChunk();
		chunks.getLast()[lastChunkSize++] = (byte) b;
	}

	@Override
	public void write(byte[] bytes, int offset, int length) {
		int written = 0;
		while (written < length) {
			ensureSpaceInLastChunk();
			int count = Math.min(length - written, chunkSize - lastChunkSize);
			System.arraycopy(bytes, offset + written, chunks.getLast(), lastChunkSize, count);
			lastChunkSize += count;
			written += count;
		}
	}

	private void ensureSpaceInLastChunk() {
		if (lastChunkSize == chunkSize) {
			chunks.add(new byte[chunkSize]);
			lastChunkSize = 0;
		}
	}

	/**
	 * Returns the (modifiable) list of chunks; empty if nothing was written. The last chunk is only filled up
	 * to {@link #getLastChunkSize()}.
	 */
	public List<byte[]> getChunks() {
		return chunks;
	}

	/** Returns the size of each chunk. */
	public int getChunkSize() {
		return chunkSize;
	}

	/** Returns the number of bytes used in the last chunk (the chunk size if it is full). */
	public int getLastChunkSize() {
		return lastChunkSize;
	}
}

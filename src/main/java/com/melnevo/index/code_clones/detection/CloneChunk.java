package com.melnevo.index.code_clones.detection;

import java.util.Comparator;
import java.util.Objects;

/**
 * A clone chunk, i.e. a window of a fixed number of consecutive normalized units of an element, identified by the
 * hash of the units' contents. Chunks with the same hash in different places are clone candidates. Besides the hash,
 * a chunk knows its element (origin), the index of its first unit and the raw text region it covers.
 */
public class CloneChunk {

	/**
	 * Orders chunks by origin, then by the index of their first unit, then by hash. Gives a stable order for storing
	 * and comparing chunk lists.
	 */
	public static final Comparator<CloneChunk> CHUNK_COMPARATOR = Comparator.comparing(CloneChunk::getOriginId)
			.thenComparingInt(CloneChunk::getFirstUnitIndex).thenComparingLong(CloneChunk::getChunkHash);

	/** The uniform path of the element the chunk stems from. */
	private final String originId;

	/** The hash of the chunk's units. */
	private final long chunkHash;

	/** The index of the chunk's first unit in the element. */
	private final int firstUnitIndex;

	/** The raw line the chunk starts in. */
	private final int firstRawLineNumber;

	/** The raw line the chunk ends in. */
	private final int lastRawLineNumber;

	/** The raw start offset of the chunk (inclusive). */
	private final int rawStartOffset;

	/** The raw end offset of the chunk (exclusive). */
	private final int rawEndOffset;

	/** The number of non-synthetic units of the whole element the chunk stems from. */
	private final int elementUnits;

	/** Constructor. */
	public CloneChunk(String originId, long chunkHash, int firstUnitIndex, int firstRawLineNumber,
			int lastRawLineNumber, int rawStartOffset, int rawEndOffset, int elementUnits) {
		this.originId = originId;
		this.chunkHash = chunkHash;
		this.firstUnitIndex = firstUnitIndex;
		this.firstRawLineNumber = firstRawLineNumber;
		this.lastRawLineNumber = lastRawLineNumber;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.elementUnits = elementUnits;
	}

	/** Returns the uniform path of the element the chunk stems from. */
	public String getOriginId() {
		return originId;
	}

	/** Returns the hash of the chunk's units. */
	public long getChunkHash() {
		return chunkHash;
	}

	/** Returns the index of the chunk's first unit in the element. */
	public int getFirstUnitIndex() {
		return firstUnitIndex;
	}

	/** Returns the raw line the chunk starts in. */
	public int getFirstRawLineNumber() {
		return firstRawLineNumber;
	}

	/** Returns the raw line the chunk ends in. */
	public int getLastRawLineNumber() {
		return lastRawLineNumber;
	}

	/** Returns the raw start offset of the chunk (inclusive). */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the raw end offset of the chunk (exclusive). */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the number of non-synthetic units of the whole element the chunk stems from. */
	public int getElementUnits() {
		return elementUnits;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CloneChunk chunk)) {
			return false;
		}
		return chunkHash == chunk.chunkHash && firstUnitIndex == chunk.firstUnitIndex
				&& firstRawLineNumber == chunk.firstRawLineNumber && lastRawLineNumber == chunk.lastRawLineNumber
				&& rawStartOffset == chunk.rawStartOffset && rawEndOffset == chunk.rawEndOffset
				&& elementUnits == chunk.elementUnits && originId.equals(chunk.originId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(originId, chunkHash, firstUnitIndex, firstRawLineNumber, lastRawLineNumber,
				rawStartOffset, rawEndOffset, elementUnits);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return originId + ":" + firstUnitIndex + " [" + Long.toHexString(chunkHash) + "]";
	}
}

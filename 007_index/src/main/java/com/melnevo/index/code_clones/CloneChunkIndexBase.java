package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for all clone chunk index-based stores */
public abstract class CloneChunkIndexBase extends IndexBase {

	/**
	 * Constructor.
	 * 
	 * @param store instance of persistence storage
	 */
	protected CloneChunkIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Serializes and compresses a list of {@link CloneChunk}s into a byte array.
	 *
	 * @param originAbbreviator abbreviator used to store origin paths and retrieve their indices. Must not be {@code
	 *                        null} if {@link CloneChunk}s contain {@link CloneChunk#getOriginId()}s
	 * @param includeHash indicates the {@link CloneChunk#getChunkHash()} has to be included (ignored when the {@link
	 *                    CloneChunk#getChunkHash()} is already the key of the index)
	 * @return compressed clone chunks
	 */
	protected static byte[] compressChunks(List<CloneChunk> chunks,
										   @Nullable StorageStringAbbreviator originAbbreviator, boolean includeHash) throws StorageException {
		// The first byte records the format for the whole list, so a single large chunk switches
		// every chunk to the int format.
		boolean compactFormat = canUseCompact(chunks);
		Map<String, Integer> originAbbreviationMap = null;
		if (originAbbreviator != null) {
			originAbbreviationMap = originAbbreviator
					.buildAbbreviationMap(CollectionUtils.mapToSet(chunks, CloneChunk::getOriginId));
		}

		// The field layout written here must match readChunk exactly, including the order of the
		// optional origin int and hash long.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(bos)) {

			dos.writeBoolean(compactFormat);
			for (CloneChunk chunk : chunks) {
				writeChunk(chunk, dos, compactFormat, originAbbreviationMap, includeHash);
			}

			return bos.toByteArray();
		} catch (IOException e) {
			// will not happen
			throw new AssertionError("Should not be possible as we are writing to memory!", e);
		}
	}

	private static boolean canUseCompact(List<CloneChunk> chunks) {
		for (CloneChunk chunk : chunks) {
			// Both values are checked against Short.MAX_VALUE, so compact values stay below the
			// signed short maximum of 32767. The other values are assumed not to exceed these two.
			if (chunk.getRawEndOffset() >= Short.MAX_VALUE || chunk.getElementUnits() >= Short.MAX_VALUE) {
				return false;
			}
		}
		return true;
	}

	private static void writeChunk(CloneChunk chunk, DataOutputStream dos, boolean compactFormat,
			Map<String, Integer> originAbbreviationMap, boolean includeHash) throws IOException {
		// The origin int is written only when an abbreviator was given. The reader must then be
		// called without a path.
		if (originAbbreviationMap != null) {
			dos.writeInt(originAbbreviationMap.get(chunk.getOriginId()));
		}
		if (includeHash) {
			dos.writeLong(chunk.getChunkHash());
		}

		if (compactFormat) {
			dos.writeShort(chunk.getFirstUnitIndex());
			dos.writeShort(chunk.getFirstRawLineNumber());
			dos.writeShort(chunk.getLastRawLineNumber());
			dos.writeShort(chunk.getRawStartOffset());
			dos.writeShort(chunk.getRawEndOffset());
			dos.writeShort(chunk.getElementUnits());
		} else {
			dos.writeInt(chunk.getFirstUnitIndex());
			dos.writeInt(chunk.getFirstRawLineNumber());
			dos.writeInt(chunk.getLastRawLineNumber());
			dos.writeInt(chunk.getRawStartOffset());
			dos.writeInt(chunk.getRawEndOffset());
			dos.writeInt(chunk.getElementUnits());
		}
	}

	/**
	 * Decompresses values from a byte array
	 * 
	 * @param uniformPath       if {@link CloneChunk#getOriginId()} are omitted when writing the chunks this must not
	 *                          be {@code null}, otherwise must be {@code null}
	 * @param originAbbreviator abbreviator used to store origin paths and retrieve their indices. If no abbreviator is
	 *                          used, this parameter must be {@code null}.
	 * @param chunkHash         if {@link CloneChunk#getChunkHash()} are omitted when writing the chunks this must not
	 *                          be {@code null}, otherwise must be {@code null}
	 */
	protected static CloneChunkList decompressChunks(byte[] data, @Nullable String uniformPath,
			@Nullable StorageStringAbbreviator originAbbreviator, @Nullable Long chunkHash)
			throws StorageException {
		// At least one source for the path is required; otherwise readChunk could not obtain it.
		if (uniformPath == null && originAbbreviator == null) {
			throw new AssertionError("Either originId or originAbbreviator must be non-null!");
		}

		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data))) {
			boolean compactFormat = dis.readBoolean();

			CloneChunkList result = new CloneChunkList();
			// Chunks are read until the bytes run out, since no count is stored. An empty list is
			// just the format byte.
			while (dis.available() > 0) {
				result.add(readChunk(dis, uniformPath, originAbbreviator, chunkHash, compactFormat));
			}
			return result;
		} catch (IOException e) {
			// will not happen
			throw new StorageException("Should not happen, as operates in memory!", e);
		}
	}

	private static CloneChunk readChunk(DataInputStream dis, @Nullable String uniformPath,
			@Nullable StorageStringAbbreviator originAbbreviator, @Nullable Long chunkHash,
			boolean compactFormat) throws IOException, StorageException {
		// When no path is given, each chunk starts with its origin int.
		if (uniformPath == null) {
			uniformPath = originAbbreviator.unabbreviate(dis.readInt());
		}
		// A null hash means the hash was written inline before the position fields.
		if (chunkHash == null) {
			chunkHash = dis.readLong();
		}
		if (compactFormat) {
			// Fields are read in the order they were written: first unit index, first line, last
			// line, start offset, end offset, element units.
			return new CloneChunk(uniformPath, chunkHash, dis.readShort(), dis.readShort(),
					dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());

		} else {
			return new CloneChunk(uniformPath, chunkHash, dis.readInt(), dis.readInt(), dis.readInt(),
					dis.readInt(), dis.readInt(), dis.readInt());
		}
	}
}

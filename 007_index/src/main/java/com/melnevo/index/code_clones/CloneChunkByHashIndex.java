package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Inverted clone index to search for clone chunks by their hash values to find clone candidates. Elements are chunks
 * encoded in a compact way. The index is keyed by the hash value, i.e. multiple chunks with the same hash are stored
 * together in one value and can be retrieved at once using the same key.
 */
@Index(name = CloneChunkByHashIndex.INDEX_NAME,
		options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED, EStorageOption.ABBREVIATE_STRINGS},
		valueClasses = CloneChunk.class)
public class CloneChunkByHashIndex extends CloneChunkIndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "clone-chunks-by-hash";

	/** Constructor. */
	public CloneChunkByHashIndex(IStore store) {
		super(store);
	}

	/** Returns a {@link CloneChunkList} for every hash. */
	public List<CloneChunkList> getChunksForHashes(List<Long> hashes) throws StorageException {
		List<CloneChunkList> result = new ArrayList<>();
		// Keys are the raw 8-byte hashes, so the path abbreviator is not used for keys here.
		List<byte[]> keys = CollectionUtils.map(hashes, ByteArrayUtils::longToByteArray);
		// The values line up index by index with the keys; a missing key yields null.
		List<byte[]> values = store.get(keys);
		for (int i = 0; i < hashes.size(); i++) {
			// An unknown hash yields an empty list, so the result always has one entry per input
			// hash, in the same order.
			if (values.get(i) == null) {
				result.add(new CloneChunkList());
			} else {
				// The path is null because each chunk stores its origin id, which is resolved
				// through the abbreviator. The hash comes from the key, because it was not written
				// into the value.
				result.add(decompressChunks(values.get(i), null, store.getAbbreviator(), hashes.get(i)));
			}
		}
		return result;
	}

	/** Inserts clone chunks to the hash index. */
	public void insertChunksByHash(List<Long> hashes, List<? extends List<CloneChunk>> chunksByHash)
			throws StorageException {
		// Hashes and chunk lists are paired by index, so a length mismatch would misassign chunks.
		CCSMAssert.isTrue(hashes.size() == chunksByHash.size(), "Both input lists must have same length!");
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < hashes.size(); i++) {
			// Chunks are sorted so that the stored order is deterministic.
			List<CloneChunk> sortedHashes = CollectionUtils.sort(chunksByHash.get(i), CloneChunk.CHUNK_COMPARATOR);
			// The origin abbreviator is passed so that each chunk's path is stored as an int.
			// includeHash is false because the hash already forms the key.
			keysValues.add(ByteArrayUtils.longToByteArray(hashes.get(i)),
					compressChunks(sortedHashes, store.getAbbreviator(), false));
		}
		// A single batched put replaces any earlier value stored for these hashes.
		store.put(keysValues);
	}
}

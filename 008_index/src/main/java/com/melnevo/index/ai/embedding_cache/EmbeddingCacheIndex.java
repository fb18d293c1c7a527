package com.melnevo.index.ai.embedding_cache;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Stores embeddings of specific content, computed via a specific embedding model, in a global index, keyed by the
 * hash of the content. All arrays stored in this index have a dimension corresponding to the embedding model used
 * to compute them.
 */
@Index(name = EmbeddingCacheIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = { byte[].class })
public class EmbeddingCacheIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "embedding-cache";

	/** Constructor. */
	public EmbeddingCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the embeddings for the given content hashes. Returns a map with all requested content hashes as keys.
	 * Hashes for which no embedding is cached are represented by null values.
	 */
	public Map<String, float @Nullable []> getEmbeddings(String modelName, Collection<String> contentHashes)
			throws StorageException {
		// The keys keep the iteration order of contentHashes, and the loop below relies on that
		// order to match values back to hashes.
		List<String> keys = contentHashes.stream().map(hash -> makeKey(modelName, hash)).toList();
		List<byte[]> values = store.getWithStrings(keys);

		Map<String, float[]> result = HashMap.newHashMap(contentHashes.size());
		int i = 0;
		for (String contentHash : contentHashes) {
			// The values list is read by position, so it must line up with the keys one to one; a
			// null entry means nothing is cached.
			byte[] valueBytes = values.get(i++);
			result.put(contentHash, valueBytes == null ? null : deserializeEmbedding(valueBytes));
		}
		return result;
	}

	/**
	 * Stores the embeddings for the given content hashes. Must be content hash (not file or file-version hash) to
	 * be content-based.
	 */
	public void putEmbeddings(String modelName, Map<String, float[]> embeddingsByContentHash) throws StorageException {
		// An empty map returns early without any write to the store.
		if (embeddingsByContentHash.isEmpty()) {
			return;
		}

		PairList<String, byte[]> entries = new PairList<>(embeddingsByContentHash.size());
		for (Map.Entry<String, float[]> entry : embeddingsByContentHash.entrySet()) {
			entries.add(makeKey(modelName, entry.getKey()), serializeEmbedding(entry.getValue()));
		}
		store.putWithStrings(entries);
	}

	private static String makeKey(String modelName, String contentHash) {
		// Putting the length of the model name first keeps keys unambiguous, for example "ab" with
		// "c1" gives "2:abc1", which cannot clash with "a" with "bc1" ("1:abc1").
		return modelName.length() + ":" + modelName + contentHash;
	}

	private static byte[] serializeEmbedding(float[] embedding) {
		// Layout is a 4-byte count followed by 4 bytes per float, for example 3 floats take 16
		// bytes; deserializeEmbedding reads this back.
		ByteBuffer buffer = ByteBuffer.allocate(4 + embedding.length * 4);
		buffer.putInt(embedding.length);
		for (float value : embedding) {
			buffer.putFloat(value);
		}
		return buffer.array();
	}

	private static float[] deserializeEmbedding(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		int length = buffer.getInt();
		float[] embedding = new float[length];
		for (int i = 0; i < length; i++) {
			embedding[i] = buffer.getFloat();
		}
		return embedding;
	}
}

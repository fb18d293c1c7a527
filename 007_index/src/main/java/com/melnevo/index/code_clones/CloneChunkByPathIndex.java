package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Inverted clone index for normalized clone chunks. Elements are chunks encoded in a compact way. The index is keyed by
 * the abbreviated path, i.e. all chunks belonging to one file share the same key and can be bulk retrieved by file
 * paths.
 */
@Index(name = CloneChunkByPathIndex.INDEX_NAME,
		options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED, EStorageOption.ABBREVIATE_STRINGS},
		valueClasses = CloneChunk.class)
public class CloneChunkByPathIndex extends CloneChunkIndexBase implements IProjectIndex {

	/** Factory for the hash functions used to compute chunk hashes. */
	public static final XXHashFactory HASH_FACTORY = XXHashFactory.fastestInstance();

	// This must stay distinct from other index names, since it selects the storage for this index.
	public static final String INDEX_NAME = "clone-chunks-by-path";

	/** Special key under which the chunk length is stored. */
	private static final byte[] CHUNK_SIZE_KEY = ByteArrayUtils.intToByteArray(-1);

	/** Byte sequence to use as a separator between units in chunk hash */
	private static final byte[] UNIT_SEPARATOR = "*#*".getBytes(StandardCharsets.UTF_8);

	// A value of 0 means the length has not been loaded yet. Because only positive lengths are
	// stored, the cache is re-read until a value exists.
	private int cachedChunkLength = 0;

	/** Constructor. */
	public CloneChunkByPathIndex(IStore store) {
		super(store);
	}

	/**
	 * Gets the chunk length used in the computation of this index.
	 * 
	 * @return 0 if index is empty or the chunk size used for creating this index otherwise
	 */
	public int getChunkLength() throws StorageException {
		// An empty index returns 0 without caching it, so a later setChunkLength or store write
		// becomes visible.
		if (cachedChunkLength <= 0) {
			byte[] value = store.get(CHUNK_SIZE_KEY);
			if (value == null) {
				return 0;
			}
			cachedChunkLength = ByteArrayUtils.byteArrayToInt(value);
		}
		return cachedChunkLength;
	}

	/**
	 * Stores the given chunkLength and sets {@link #cachedChunkLength} to it.
	 * 
	 * @param chunkLength length of the chunks. Must be positive!
	 */
	public void setChunkLength(int chunkLength) throws StorageException {
		// Positive only, so the stored value can never be confused with the "not loaded" state 0.
		CCSMAssert.isTrue(chunkLength > 0, "Chunk length must be positive!");
		store.put(CHUNK_SIZE_KEY, ByteArrayUtils.intToByteArray(chunkLength));
		cachedChunkLength = chunkLength;
	}

	/** Returns a {@link CloneChunkList} for every path. */
	public List<CloneChunkList> getChunksForElements(List<String> uniformPaths) throws StorageException {
		List<CloneChunkList> result = new ArrayList<>();
		// Keys are the abbreviation ints of the paths. A missing path produces a null value and
		// therefore an empty list.
		List<byte[]> values = store.get(
				CollectionUtils.map(store.getAbbreviator().abbreviate(uniformPaths), ByteArrayUtils::intToByteArray));
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (values.get(i) == null) {
				result.add(new CloneChunkList());
			} else {
				// The path is known from the key, and the hash was stored inline, so the
				// abbreviator and the hash are both null.
				result.add(decompressChunks(values.get(i), uniformPaths.get(i), null, null));
			}
		}
		return result;
	}

	/** Calculate chunks for the given list of files. */
	public void insertFiles(List<TokenElementInfo> files, int chunkLength) throws StorageException {
		// Abbreviations are built for all paths up front so that every file gets a stable int key.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				CollectionUtils.mapToSet(files, BasicTokenElementInfo::getUniformPath));
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (TokenElementInfo file : files) {
			List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(file);
			// Synthetic units never enter a hash. A file made only of synthetic units still gets
			// an empty entry, which overwrites any old chunks.
			int nonSyntheticUnits = (int) units.stream().filter(unit -> !unit.isSynthetic()).count();

			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(file.getFilterDeletions());
			LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(file.getText());

			List<CloneChunk> chunks = new ArrayList<>();
			// only calculate hashes for elements with at least one non-synthetic unit
			if (nonSyntheticUnits > 0) {
				chunks = calculateChunks(units, chunkLength, file, offsetTransformer, rawLineOffsetConverter,
						nonSyntheticUnits);
			}
			// The chunk hash is included in the value because the key is the path.
			keysValues.add(ByteArrayUtils.intToByteArray(abbreviationMap.get(file.getUniformPath())),
					compressChunks(chunks, null, true));
		}
		store.put(keysValues);
	}

	/**
	 * Calculates chunk hashes for a given element.
	 * 
	 * @param units                  list of units
	 * @param chunkSize              length of the chunk
	 * @param elementInfo            element info for the element
	 * @param offsetTransformer      maps filtered offsets to raw offsets
	 * @param rawLineOffsetConverter maps raw offsets to lines
	 * @param elementUnits           number of non-synthetic {@link Unit}s in the element
	 * @return a list of chunks
	 */
	private static List<CloneChunk> calculateChunks(List<Unit> units, int chunkSize, TokenElementInfo elementInfo,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter, int elementUnits) {
		List<CloneChunk> result = new ArrayList<>();
		// This is a sliding window of chunkSize units. For example, 10 units with a chunkSize of 5
		// give windows starting at 0 through 5, which is 6 chunks. Fewer units than chunkSize give
		// no chunks.
		for (int i = chunkSize - 1; i < units.size(); ++i) {
			int first = i - (chunkSize - 1);
			OptionalLong digest = buildChunkHash(units, first, i);
			// Windows that contain any synthetic unit are skipped and produce no chunk.
			if (digest.isEmpty()) {
				continue;
			}
			Unit firstUnit = units.get(first);
			Unit lastUnit = units.get(first + chunkSize - 1);

			// For the last token we +1 since the end offset is exclusive
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(firstUnit.getFilteredStartOffset());
			// The end is exclusive. A last unit ending at filtered offset 19, mapped to raw offset
			// 19, gives a raw end of 20.
			int rawEndOffset = offsetTransformer.getUnfilteredOffset(lastUnit.getFilteredEndOffset()) + 1;

			int rawStartLine = rawLineOffsetConverter.getLine(rawStartOffset);
			// we reduce rawEndOffset because we do not include the following line,
			// if the given offset lay on the the LF of the preceding one
			int rawEndLine = rawLineOffsetConverter.getLine(rawEndOffset - 1) + 1;
			// elementUnits counts only the non-synthetic units in the whole file, not the units in
			// this chunk.
			CloneChunk chunk = new CloneChunk(elementInfo.getUniformPath(), digest.getAsLong(),
					firstUnit.getIndexInElement(), rawStartLine, rawEndLine, rawStartOffset, rawEndOffset, elementUnits);
			result.add(chunk);
		}
		return result;
	}

	/**
	 * Returns the hash value for a clone chunk or an empty optional if the chunk contains synthetic units.
	 */
	private static OptionalLong buildChunkHash(List<Unit> units, int first, int last) {
		// Seed 0 must remain fixed, because stored hashes are compared against hashes computed
		// later.
		try (StreamingXXHash64 hashBuilder = HASH_FACTORY.newStreamingHash64(0)) {
			for (int j = first; j <= last; j++) {
				Unit unit = units.get(j);
				if (unit.isSynthetic()) {
					// synthetic units should not contribute to the clone
					// detection
					return OptionalLong.empty();
				}

				byte[] bytes = unit.getContent().getBytes(StandardCharsets.UTF_8);
				hashBuilder.update(bytes, 0, bytes.length);
				// The separator makes unit boundaries count, so "ab"+"c" and "a"+"bc" hash
				// differently.
				hashBuilder.update(UNIT_SEPARATOR, 0, UNIT_SEPARATOR.length);
			}
			return OptionalLong.of(hashBuilder.getValue());
		}
	}

	/** Removes the given paths from this index. */
	public void removePaths(List<String> uniformPaths) throws StorageException {
		// Paths are removed by the same abbreviated int key that is used for insertion.
		store.remove(CollectionUtils.map(store.getAbbreviator().abbreviate(uniformPaths), ByteArrayUtils::intToByteArray));
	}
}

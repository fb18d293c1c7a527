package com.melnevo.index.code_clones.detection;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.report.ICloneClassReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Finds the (ungapped) clones of the given elements in the clone chunk index. For each element, each position where
 * a maximal run of matching chunks with another region starts yields a clone pair; the partners of one region with the
 * same clone length form a clone class with it. Partners may lie in any element that the given chunks come from.
 */
public class CloneIndexCloneSearcher extends CloneIndexSearcherBase {

	/** The elements whose clones are searched. */
	private final Set<String> uniformPaths;

	/** The chunks by element and index of their first unit. */
	private final Map<String, Map<Integer, CloneChunk>> chunksByPathAndIndex = new HashMap<>();

	/** The chunks by hash. */
	private final Map<Long, List<CloneChunk>> chunksByHash = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param uniformPaths
	 *            the elements whose clones are searched
	 * @param reporter
	 *            receives the found clone classes
	 * @param minLength
	 *            the minimal clone length in units
	 * @param chunks
	 *            the chunks whose hash occurs more than once, from the given elements and their partners
	 * @param chunkLength
	 *            the number of units per chunk
	 */
	public CloneIndexCloneSearcher(Set<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			Collection<CloneChunk> chunks, int chunkLength) {
		this(uniformPaths, reporter, minLength, chunks, chunkLength, null);
	}

	/** Constructor for a search whose clones belong to the given component (or to none if null). */
	protected CloneIndexCloneSearcher(Set<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			Collection<CloneChunk> chunks, int chunkLength, @Nullable String component) {
		super(reporter, minLength, chunkLength, component);
		this.uniformPaths = uniformPaths;
		for (CloneChunk chunk : chunks) {
			chunksByPathAndIndex.computeIfAbsent(chunk.getOriginId(), path -> new TreeMap<>())
					.put(chunk.getFirstUnitIndex(), chunk);
			chunksByHash.computeIfAbsent(chunk.getChunkHash(), hash -> new ArrayList<>()).add(chunk);
		}
	}

	@Override
	public void reportClones() throws StorageException {
		for (String uniformPath : CollectionUtils.sort(uniformPaths)) {
			Map<Integer, CloneChunk> chunks = chunksByPathAndIndex.get(uniformPath);
			if (chunks == null) {
				continue;
			}
			for (CloneChunk chunk : chunks.values()) {
				reportClonesStartingAt(chunk);
			}
		}
	}

	/** Reports the clone classes of the regions starting at the given chunk. */
	private void reportClonesStartingAt(CloneChunk chunk) throws StorageException {
		// partner start chunks by the number of matching chunks
		Map<Integer, List<CloneChunk>> partnersByChunkCount = new TreeMap<>();
		for (CloneChunk partner : chunksByHash.get(chunk.getChunkHash())) {
			if (partner == chunk || continuesRun(chunk, partner)) {
				continue;
			}
			int chunkCount = countMatchingChunks(chunk, partner);
			if (unitLength(chunkCount) >= minLength) {
				partnersByChunkCount.computeIfAbsent(chunkCount, count -> new ArrayList<>()).add(partner);
			}
		}
		for (Map.Entry<Integer, List<CloneChunk>> entry : partnersByChunkCount.entrySet()) {
			int chunkCount = entry.getKey();
			List<Clone> clones = new ArrayList<>();
			clones.add(createClone(chunk, chunkAt(chunk, chunkCount - 1)));
			for (CloneChunk partner : entry.getValue()) {
				clones.add(createClone(partner, chunkAt(partner, chunkCount - 1)));
			}
			reportCloneClass(unitLength(chunkCount), clones);
		}
	}

	/** Returns whether the chunks before both chunks match, i.e. the run of both chunks started before. */
	private boolean continuesRun(CloneChunk chunk, CloneChunk partner) {
		return matches(chunkAt(chunk, -1), chunkAt(partner, -1));
	}

	/** Returns the number of consecutive matching chunks starting at both chunks. */
	private int countMatchingChunks(CloneChunk chunk, CloneChunk partner) {
		int count = 1;
		while (matches(chunkAt(chunk, count), chunkAt(partner, count))) {
			count++;
		}
		return count;
	}

	/** Returns whether both chunks exist and have the same hash. */
	private static boolean matches(@Nullable CloneChunk first, @Nullable CloneChunk second) {
		return first != null && second != null && first.getChunkHash() == second.getChunkHash();
	}

	/** Returns the chunk of the same element the given number of units after the given one, or null. */
	private @Nullable CloneChunk chunkAt(CloneChunk chunk, int distance) {
		return chunksByPathAndIndex.get(chunk.getOriginId()).get(chunk.getFirstUnitIndex() + distance);
	}
}

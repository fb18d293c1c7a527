package com.melnevo.index.code_clones.detection;

import com.google.common.base.Preconditions;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.CloneChunkByPathIndex;
import com.melnevo.index.code_clones.CloneComponentHelper;
import com.melnevo.index.code_clones.report.ICloneClassReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;

/**
 * The workhorse for the detection.
 */
public class CloneDetector {

	/**
	 * Both indices are read together and are expected to use the same chunk length.
	 */
	private final CloneChunkByPathIndex byPathIndex;
	private final CloneChunkByHashIndex byHashIndex;
	private final int chunkLength;

	/**
	 * Constructor.
	 * @param byPathIndex The path index.
	 * @param byHashIndex The hash index.
	 * @throws StorageException in case of problems with the indices.
	 */
	public CloneDetector(@NonNull CloneChunkByPathIndex byPathIndex, @NonNull CloneChunkByHashIndex byHashIndex)
			throws StorageException {
		Preconditions.checkNotNull(byPathIndex);
		Preconditions.checkNotNull(byHashIndex);
		this.byPathIndex = byPathIndex;
		this.byHashIndex = byHashIndex;
		// The chunk length is read once here, so later changes to the index setting are not seen
		// by this detector.
		chunkLength = byPathIndex.getChunkLength();
	}

	/**
	 * Search for clones for the given elements. This even searches clones with
	 * elements outside of the given ones. Allows reporting of Gapped Clones.
	 */
	public void reportClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength, boolean allowGaps)
			throws StorageException {
		// An empty path list returns at once without querying either index.
		if (uniformPaths.isEmpty()) {
			return;
		}

		// Based on the path, all chunks are queried from the index.
		List<CloneChunkList> chunksByPath = byPathIndex.getChunksForElements(uniformPaths);

		// The gapped search runs once per path. The ungapped search runs once over all paths
		// together.
		if (allowGaps) {
			detectGappedClones(uniformPaths, reporter, minLength, chunksByPath);
		} else {
			detectUngappedClones(uniformPaths, reporter, minLength, chunksByPath);
		}
	}

	/**
	 * Searches for clones for the given elements only within the same component.
	 * To determine the components the {@link CloneComponentHelper} is used which
	 * collects the architecture information.
	 *
	 * @throws StorageException in case of problems with the indices.
	 */
	public void reportIntraComponentClones(
			@NonNull List<String> uniformPaths,
			@NonNull CloneComponentHelper componentHelper,
			@NonNull ICloneClassReporter reporter,
			int minLength) throws StorageException {
		if (uniformPaths.isEmpty()) {
			return;
		}

		// Based on the path, all chunks are queried from the index.
		List<CloneChunkList> chunksByPath = byPathIndex.getChunksForElements(uniformPaths);

		// Collect all hashes included in the given elements.
		Set<Long> allHashes = chunksByPath.stream()
				.flatMap(chunkList -> chunkList.getIncludedHashes().stream()).collect(Collectors.toSet());

		// A hash found in only one chunk has no partner and cannot form a clone, so its list is
		// dropped.
		List<CloneChunk> matchingChunks = byHashIndex.getChunksForHashes(new ArrayList<>(allHashes)).stream()
				.filter(list -> list.size() > 1).flatMap(Collection::stream).toList();

		Map<String, Cluster> clusters = clusterChunksPerComponent(matchingChunks, componentHelper);
		for (Map.Entry<String, Cluster> e : clusters.entrySet()) {
			String component = e.getKey();
			Cluster cluster = e.getValue();
			// One searcher runs per component, so clones are reported only between paths mapped to
			// the same component.
			new IntraComponentCloneIndexCloneSearcher(component, cluster.paths, reporter, minLength, cluster.chunks, chunkLength).reportClones();
		}
	}

	/**
	 * This method, reporting gapped clones, is used when there are block gaps allowed.
	 */
	private void detectGappedClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
									List<CloneChunkList> chunksByPath) throws StorageException {
		// chunksByPath is read by position, so it must be parallel to uniformPaths.
		for (int i = 0; i < uniformPaths.size(); i++) {
			CloneChunkList chunks = chunksByPath.get(i);

			// Paths without chunks have nothing to search and are skipped.
			if (CollectionUtils.isNullOrEmpty(chunks)) {
				continue;
			}

			List<CloneChunkList> orderedChunks = obtainOrderedChunks(byHashIndex, chunks);

			// Paths with no cloned chunk at all are skipped.
			if (CollectionUtils.isNullOrEmpty(orderedChunks)) {
				continue;
			}

			new CloneIndexGappedCloneSearcher(uniformPaths.get(i), reporter, minLength, orderedChunks, chunkLength)
					.reportClones();
		}
	}

	/**
   * This method, reporting ungapped clones, is used when gaps between blocks are not allowed.
   */
	private void detectUngappedClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
									  List<CloneChunkList> chunksByPath) throws StorageException {
		Set<Long> allHashes = new HashSet<>();

		for (CloneChunkList list : chunksByPath) {
			allHashes.addAll(list.getIncludedHashes());
		}

		// As in the intra-component search, only hashes that occur at least twice are kept.
		List<CloneChunk> matchingChunks = byHashIndex.getChunksForHashes(new ArrayList<>(allHashes)).stream()
                    .filter(list -> list.size() > 1).flatMap(Collection::stream).toList();

		// The path set limits which clones are reported, while matchingChunks may also contain
		// chunks from other paths.
		new CloneIndexCloneSearcher(new HashSet<>(uniformPaths), reporter, minLength, matchingChunks, chunkLength)
				.reportClones();
	}

	/**
	 * Converts a List of {@link CloneChunk}s to a List of {@link CloneChunkList}s.
	 * This ensures that all clones, which include a specific chunk, can now be found using
	 * the list index of the appropriate {@link CloneChunkList} associated with the specific chunk.
	 *
	 * @param byHashIndex  The hash index, which is used to find the corresponding {@link CloneChunk}s
	 * @param originChunks The origin {@link CloneChunk}s
	 * @return A List of {@link CloneChunkList}s with an offset derived for each clone chunk found
	 * @throws StorageException Unable to obtain clone chunks by hash from index
	 */
	private static List<CloneChunkList> obtainOrderedChunks(CloneChunkByHashIndex byHashIndex,
															CloneChunkList originChunks) throws StorageException {
		// Holds only the hashes that occur in at least two chunks.
		ListMap<Long, CloneChunk> clonedChunksByHash = getClonedChunksByHash(byHashIndex, originChunks);

		Map<Long, CloneChunkList> chunkListByHash = new HashMap<>();
		List<CloneChunkList> orderedChunks = new ArrayList<>();
		for (CloneChunk chunk : originChunks) {
			int index = chunk.getFirstUnitIndex();
			// The list is padded so that the list index equals the first unit index of a chunk.
			// Positions without a chunk stay as empty lists.
			while (index >= orderedChunks.size()) {
				orderedChunks.add(new CloneChunkList());
			}
			CloneChunkList sortedChunkList = getSortedChunkListForHash(chunk.getChunkHash(), clonedChunksByHash,
					chunkListByHash);
			// Hashes without clones leave their padded position empty.
			if (CollectionUtils.isNullOrEmpty(sortedChunkList)) {
				continue;
			}
			orderedChunks.set(index, sortedChunkList);
		}
		return orderedChunks;
	}

	/**
	 * Returns an already created {@link CloneChunkList} for a given chunkHash from the specified map or
	 * derives a new {@link CloneChunkList} from the specified chunkHash and caches it.
	 *
	 * @param chunkHash          The hash to search for
	 * @param clonedChunksByHash The map containing all {@link CloneChunk}s by hash
	 * @param chunkListCache     The map containing all {@link CloneChunkList}s by hash which have already been derived
	 * @return A derived/cached {@link CloneChunkList} for the given hash
	 */
	private static CloneChunkList getSortedChunkListForHash(long chunkHash,
															ListMap<Long, CloneChunk> clonedChunksByHash,
															Map<Long, CloneChunkList> chunkListCache) {
		// Derive or access cached chunk list
		CloneChunkList result = chunkListCache.get(chunkHash);
		// Each hash is derived once and then cached, because the same hash can occur at several
		// positions.
		if (result == null) {
			List<CloneChunk> chunks = clonedChunksByHash.getCollection(chunkHash);
			if (chunks == null) {
				return null;
			}

			result = new CloneChunkList();

			// A single chunk gives an empty list, which callers treat as having no clone.
			if (chunks.size() >= 2) {
				result.addAll(chunks);
				// The lists are sorted so that the gapped searcher sees chunks in a stable order.
				result.sort(CloneChunk.CHUNK_COMPARATOR);
			}

			chunkListCache.put(chunkHash, result);
		}

		return result;
	}

	/**
	 * Retrieves a {@link CloneChunk} list for each hash-value contained in the
	 * included chunks of the {@link CloneChunkList}.
	 *
	 * @param byHashIndex  The hash index which is accessed in order to retrieve the cloned chunks
	 * @param originChunks A list of chunks that contain all information about the hashes to be searched
	 * @return A map which provides a simple way of storing multiple results for each hash
	 */
	private static ListMap<Long, CloneChunk> getClonedChunksByHash(CloneChunkByHashIndex byHashIndex,
																   CloneChunkList originChunks) throws StorageException {
		List<Long> orderedChunkHashes = new ArrayList<>(originChunks.getIncludedHashes());
		ListMap<Long, CloneChunk> chunksByHash = new ListMap<>();
		List<CloneChunkList> cloneChunkListsForHashes = byHashIndex.getChunksForHashes(orderedChunkHashes);
		// The index returns one list per requested hash, in request order, so both lists are read
		// by the same position i.
		for (int i = 0; i < orderedChunkHashes.size(); ++i) {
			CloneChunkList chunkList = cloneChunkListsForHashes.get(i);
			// Every included hash should have at least its own chunk, so an empty result means the
			// indices disagree.
			if (chunkList.isEmpty()) {
				throw new StorageException(
						"Inconsistent database: No chunks returned for hash " + orderedChunkHashes.get(i));
			}

			// A hash that occurs only once is not cloned and is left out of the map.
			if (chunkList.size() == 1) {
				continue;
			}

			for (CloneChunk chunk : chunkList) {
				chunksByHash.add(chunk.getChunkHash(), chunk);
			}
		}
		return chunksByHash;
	}

	private record Cluster(
            Set<String> paths,
            List<CloneChunk> chunks
	) {
		@Contract(" -> new")
        public static @NonNull Cluster newCluster() {
			return new Cluster(new HashSet<>(), new ArrayList<>());
		}
	}

	/**
	 * Maps the given {@link CloneChunk}s to their constituent {@link ComponentNode} constructs.
	 *
	 * @param matchingChunks The {@link CloneChunk}s to be mapped
	 * @return A mapping from the component names to the clusters of paths and chunks in that component.
	 */
    private static @NonNull Map<String, Cluster> clusterChunksPerComponent(
			@NonNull List<CloneChunk> matchingChunks,
			@NonNull CloneComponentHelper componentHelper) {

		TypeToComponentMapper componentMapping = componentHelper.getComponentMapperForChunks(matchingChunks);

		Map<String, Cluster> clusters = new HashMap<>();

		for (CloneChunk chunk : matchingChunks) {
			String path = chunk.getOriginId();
			Set<ComponentNode> componentsForType = componentMapping.getMappedComponentsForType(path);

            // We may find multiple components if a file is part of multiple components.
            for (ComponentNode component : componentsForType) {
				// A file in several components adds its path and chunk to each of their clusters,
				// so it can be reported once per component.
				Cluster cluster = clusters.computeIfAbsent(component.getName(), ignored -> Cluster.newCluster());
				cluster.paths.add(path);
				cluster.chunks.add(chunk);
			}
		}
		return clusters;
	}
}

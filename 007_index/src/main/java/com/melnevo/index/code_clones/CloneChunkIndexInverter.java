package com.melnevo.index.code_clones;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Inverts the {@link CloneChunkByPathIndex} mapping to {@link CloneChunkByHashIndex}.
 * <p>
 * The {@link CloneChunkByPathIndex} is used to compute the {@link CloneChunkByHashIndex}. This requires aggregating
 * all chunks of a hash from the {@link CloneChunkByPathIndex}.
 * <p>
 * The old and new {@link CloneChunkByPathIndex} are compared with each other to identify which hashes have to be
 * updated, so only those buckets are rewritten.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CloneChunkIndexInverter extends ChangeProcessorAnalysisStep {

	// Paths are processed in slices of this size so that each bucket read and write covers a
	// bounded set of paths and hashes.
	private static final int BATCH_SIZE = 500;
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex newByPathIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByPathIndex oldByPathIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneChunkByHashIndex byHashIndex;

	@Override
	public void execute() throws StorageException {
		invertCloneChunkIndex(contentDelta, byHashIndex, newByPathIndex, oldByPathIndex);
	}

	/**
	 * Inverts the {@link CloneChunkByPathIndex} to {@link CloneChunkByHashIndex}.
	 */
	public static void invertCloneChunkIndex(KeyDelta contentDelta, CloneChunkByHashIndex byHashIndex,
											 CloneChunkByPathIndex newByPathIndex, CloneChunkByPathIndex oldByPathIndex)
			throws StorageException {
		// Deleted paths are included because their old chunks must still be removed from the hash
		// buckets; the new by-path index simply yields no chunks for them.
		List<String> allPaths = new ArrayList<>();
		allPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		allPaths.addAll(contentDelta.getDeletedKeysAsStrings());

		for (int i = 0; i < allPaths.size(); i += BATCH_SIZE) {
			// subList is a view on allPaths; the last batch may be shorter, e.g. 1200 paths give
			// batches of 500, 500 and 200.
			List<String> batch = allPaths.subList(i, Math.min(i + BATCH_SIZE, allPaths.size()));
			processBatch(batch, byHashIndex, newByPathIndex, oldByPathIndex);
		}
	}

	/**
	 * Processes a batch of paths.
	 */
	private static void processBatch(List<String> paths, CloneChunkByHashIndex byHashIndex,
									 CloneChunkByPathIndex newByPathIndex, CloneChunkByPathIndex oldByPathIndex)
			throws StorageException {
		// Both lookups are read for the same paths, so a hash that appears only in the old state
		// (content removed) is still detected as changed.
		List<CloneChunkList> oldChunks = oldByPathIndex.getChunksForElements(paths);
		List<CloneChunkList> newChunks = newByPathIndex.getChunksForElements(paths);

		Set<Long> changedHashes = determineChangedHashes(oldChunks, newChunks);
		List<Long> hashList = new ArrayList<>(changedHashes);
		// The returned lists are positional: chunkLists.get(i) belongs to hashList.get(i), which
		// the loops below and the final insert rely on.
		List<CloneChunkList> chunkLists = byHashIndex.getChunksForHashes(hashList);
		Set<String> pathSet = new HashSet<>(paths);

		Map<Long, CloneChunkList> chunkListByHash = new HashMap<>();

		// remove old chunks from all those buckets
		for (int i = 0; i < hashList.size(); i++) {
			CloneChunkList chunkList = chunkLists.get(i);
			chunkListByHash.put(hashList.get(i), chunkList);
			// Every chunk originating from a batch path is dropped, including unchanged ones; they
			// are re-added from newChunks below, so removal must precede addition.
			chunkList.removeIf(chunk -> pathSet.contains(chunk.getOriginId()));
		}

		// add new chunks to all those buckets
		for (List<CloneChunk> chunkList : newChunks) {
			for (CloneChunk chunk : chunkList) {
				// Chunks whose hash is unchanged are skipped because their bucket was neither read
				// nor cleared.
				if (changedHashes.contains(chunk.getChunkHash())) {
					chunkListByHash.get(chunk.getChunkHash()).add(chunk);
				}
			}
		}

		// Writes back the modified bucket lists in the same order as hashList; buckets that became
		// empty are still written.
		byHashIndex.insertChunksByHash(hashList, chunkLists);
	}

	/**
	 * If a change occurs in one of the {@link #oldByPathIndex}, it will affect certain chunk hashes. We determine those
	 * exact chunk hashes.
	 */
	private static Set<Long> determineChangedHashes(List<CloneChunkList> oldChunks, List<CloneChunkList> newChunks) {
		Map<Long, List<CloneChunk>> oldByHash = oldChunks.stream().flatMap(Collection::stream)
				.collect(Collectors.groupingBy(CloneChunk::getChunkHash));
		Map<Long, List<CloneChunk>> newByHash = newChunks.stream().flatMap(Collection::stream)
				.collect(Collectors.groupingBy(CloneChunk::getChunkHash));

		Set<Long> hashes = CollectionUtils.unionSet(oldByHash.keySet(), newByHash.keySet());
		// A hash present on only one side yields a null list on the other and is kept as changed.
		hashes.removeIf(hash -> areChunkListsEqual(oldByHash.get(hash), newByHash.get(hash)));
		return hashes;
	}

	// Null means the hash had no chunks on that side; two nulls count as equal.
	private static boolean areChunkListsEqual(List<CloneChunk> oldChunks, List<CloneChunk> newChunks) {
		if (oldChunks == null) {
			return newChunks == null;
		}

		if (newChunks == null) {
			return false;
		}

		if (oldChunks.size() != newChunks.size()) {
			return false;
		}
		// Sorting makes the comparison order-independent; it reorders the grouping lists in place,
		// which are not used afterwards.
		Collections.sort(oldChunks, CloneChunk.CHUNK_COMPARATOR);
		Collections.sort(newChunks, CloneChunk.CHUNK_COMPARATOR);
		for (int i = 0; i < oldChunks.size(); i++) {
			if (!oldChunks.get(i).equals(newChunks.get(i))) {
				return false;
			}
		}
		return true;
	}
}

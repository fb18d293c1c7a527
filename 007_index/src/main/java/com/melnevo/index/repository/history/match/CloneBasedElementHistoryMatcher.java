package com.melnevo.index.repository.history.match;

import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.CloneChunkByPathIndex;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Uses clone chunks with some egde cases checks to find copy relations between the current and the previous commit.
 */
public class CloneBasedElementHistoryMatcher implements IElementHistoryMatcher {

	private final CloneChunkByPathIndex byPathIndexHead;
	private final CloneChunkByHashIndex byHashIndexParent;
	private final ParentedCommitDescriptor commit;

	public CloneBasedElementHistoryMatcher(CloneChunkByPathIndex byPathIndexCurrent,
			CloneChunkByHashIndex byHashIndexParent, ParentedCommitDescriptor commit) {
		this.byPathIndexHead = byPathIndexCurrent;
		this.byHashIndexParent = byHashIndexParent;
		this.commit = commit;
	}

	@Override
	public Map<UniformPath, ElementHistoryEntry> match(Set<RepositoryChangeEntry> addedPathsEntrySet)
			throws StorageException {
		Map<UniformPath, ElementHistoryEntry> matches = new HashMap<>();

		List<RepositoryChangeEntry> addedPathsEntries = new ArrayList<>(addedPathsEntrySet);
		List<String> addedPaths = addedPathsEntries.stream().map(RepositoryChangeEntry::getRepositoryPath)
				.map(UniformPath::toStringAsMigrationFrontier).toList();

		// The returned lists are used by index, so the i-th list must belong to the i-th added
		// path; the entries list fixes that order because a set has none.
		List<CloneChunkList> addedPathsChunks = byPathIndexHead.getChunksForElements(addedPaths);

		Map<Long, CloneChunkList> allChunksByHash =
				mapAllChunksByHash(addedPathsChunks);

		for (int i = 0; i < addedPathsEntries.size(); i++) {
			CloneChunkList addedPathChunks = addedPathsChunks.get(i);

			ListMap<String, CloneChunk> chunksByPath =
					getChunksFromCopiesByPath(allChunksByHash, addedPathChunks);

			/*
			 * The actual copy matching: For each original path candidate, take the path with the highest clone
			 * coverage.
			 */
			double bestCoverage = 0;
			String bestPath = null;
			for (String oldPath : chunksByPath.getKeys()) {
				double coverage = CloneBasedElementHistoryMatcher
						.getMatchedCoverage(addedPathChunks,
								new CloneChunkList(chunksByPath.getCollection(oldPath)),
								byPathIndexHead.getChunkLength(), CLONE_THRESHOLD_2);
				// Strictly greater, so a rejected candidate's -1 never wins and ties keep the
				// first path seen; with no candidates bestPath stays null.
				if (coverage > bestCoverage) {
					bestCoverage = coverage;
					bestPath = oldPath;
				}
			}
			// Two thresholds apply: each side must reach 0.6 inside getMatchedCoverage, and the
			// new element's coverage must then exceed 0.7 to count as a move.
			if (bestCoverage > CLONE_THRESHOLD_1) {
				// we found a copy relation
				matches.put(addedPathsEntries.get(i).getRepositoryPath(),
						new ElementHistoryEntry(bestPath, commit.getFirstParentCommit(), commit,
								EElementHistoryChangeType.MOVE, addedPathsEntries.get(i).getChangeEntryOrigin()));
			}
		}

		return matches;
	}

	private Map<Long, CloneChunkList> mapAllChunksByHash(List<CloneChunkList> addedPathsChunks)
			throws StorageException {
		List<Long> allHashes = getDistinctChunkHashes(addedPathsChunks);
		// Each hash is looked up once, and result i is paired with allHashes i below.
		List<CloneChunkList> allCloneChunks = byHashIndexParent.getChunksForHashes(allHashes);

		Map<Long, CloneChunkList> allChunksByHash = new HashMap<>();
		for (int i = 0; i < allHashes.size(); i++) {
			allChunksByHash.put(allHashes.get(i), allCloneChunks.get(i));
		}
		return allChunksByHash;
	}

	private static List<Long> getDistinctChunkHashes(List<CloneChunkList> addedPathsChunks) {
		return addedPathsChunks.stream()
				// get chunk hashes of each added path
				.flatMap(Collection::stream).map(CloneChunk::getChunkHash)
				// remove duplicates
				.distinct()
				// turn into list
				.toList();
	}

	private static ListMap<String, CloneChunk> getChunksFromCopiesByPath(
			Map<Long, CloneChunkList> allChunksByHash, CloneChunkList addedPathChunks) {
		ListMap<String, CloneChunk> chunksByPath = new ListMap<>();
		for (Long hash : addedPathChunks.getIncludedHashes()) {
			// Every hash of an added chunk was looked up in mapAllChunksByHash, so the map always
			// has an entry here.
			for (CloneChunk chunk : allChunksByHash.get(hash)) {
				// Chunks are grouped by the element they came from in the parent, so each key is
				// one old path candidate.
				chunksByPath.add(chunk.getOriginId(), chunk);
			}
		}
		return chunksByPath;
	}

	/*
	 * This is a key metric in this class, it measures the ratio of the new (added) chunk that is covered by the old
	 * chunk while at the same time measuring the same thing from the perspective of the old chunk covered by the new
	 * one.
	 */
	public static double getMatchedCoverage(CloneChunkList newElementChunks, CloneChunkList oldElementChunks,
			int chunkLength, double threshold) {

		// -1 means no match; callers only accept results above zero.
		if (CollectionUtils.isNullOrEmpty(newElementChunks) || CollectionUtils.isNullOrEmpty(oldElementChunks)) {
			return -1;
		}

		Set<Long> commonHashes = CollectionUtils.intersectionSet(newElementChunks.getIncludedHashes(),
				oldElementChunks.getIncludedHashes());
		if (commonHashes.isEmpty()) {
			return -1;
		}

		double coverageNew = determineCoverage(newElementChunks, commonHashes, chunkLength);
		double coverageOld = determineCoverage(oldElementChunks, commonHashes, chunkLength);

		// Both directions must pass, so a small file fully contained in a large one is rejected
		// when it covers too little of the large one.
		if (coverageNew < threshold || coverageOld < threshold) {
			return -1;
		}

		// Only the new element's coverage is returned, even though both were checked.
		return coverageNew;
	}

	private static double determineCoverage(CloneChunkList elementChunks, Set<Long> commonHashes, int chunkLength) {
		RegionSet clonedRegions = new RegionSet();
		// Each matching chunk covers units first through first plus chunkLength minus one;
		// overlapping chunks merge in the RegionSet, so units are counted once. With chunkLength
		// 5, chunks at 0 and 3 cover 8 units.
		clonedRegions.addAll(CollectionUtils.filterAndMap(elementChunks, chunk -> commonHashes.contains(
						chunk.getChunkHash()),
				chunk -> new Region(chunk.getFirstUnitIndex(), chunk.getFirstUnitIndex() + chunkLength - 1)));

		// Divides covered units by the element's unit count from the first chunk; the list is
		// non-empty here because empty lists returned -1 earlier.
		return (double) clonedRegions.getPositionCount() / elementChunks.getFirst().getElementUnits();
	}

	/** The threshold used to determine if two elements are considered the same. */
	private static final double CLONE_THRESHOLD_1 = 0.7;

	/** The threshold used to determine if two chunks are considered "clones". */
	private static final double CLONE_THRESHOLD_2 = 0.6;

}

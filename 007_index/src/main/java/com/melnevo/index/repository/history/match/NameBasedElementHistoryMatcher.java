package com.melnevo.index.repository.history.match;

import com.melnevo.index.code_clones.CloneChunkByPathIndex;
import com.melnevo.index.code_clones.detection.CloneChunkList;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.match.name.PathByNameIndex;
import com.melnevo.index.repository.history.match.name.PathEntry;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Tries to match additions and deletions based on the file name or path similarity in order to find copies.
 */
public class NameBasedElementHistoryMatcher implements IElementHistoryMatcher {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ParentedCommitDescriptor commit;
	private final PathByNameIndex pathIndex;
	private final CloneChunkByPathIndex byPathIndexHead;
	private final CloneChunkByPathIndex byPathIndexParent;

	/**
	 * Creates a new matcher which searches for copies in the pathIndex, which takes a file name and returns all full
	 * paths stored for this name. The paths in byPathIndexParent are used to measure code clone coverage once a name
	 * match is found. Only code files are used for name matching.
	 */
	public NameBasedElementHistoryMatcher(PathByNameIndex pathIndex, CloneChunkByPathIndex byPathIndexHead,
			CloneChunkByPathIndex byPathIndexParent, ParentedCommitDescriptor commit) {
		this.pathIndex = pathIndex;
		this.byPathIndexHead = byPathIndexHead;
		this.byPathIndexParent = byPathIndexParent;
		this.commit = commit;
	}

	@Override
	public Map<UniformPath, ElementHistoryEntry> match(Set<RepositoryChangeEntry> addedPaths)
			throws StorageException {
		// Only files with a known language other than TEXT or LINE take part, since clone coverage
		// is what decides a match.
		List<RepositoryChangeEntry> codePathEntries = addedPaths.stream()
				.filter(entry -> {
					ELanguage language = ELanguage.fromPath(entry.getRepositoryPath().getLastSegment());
					return language != null && language != ELanguage.TEXT && language != ELanguage.LINE;
				})
				.toList();
		List<UniformPath> addedPathsAsList = CollectionUtils.map(codePathEntries, RepositoryChangeEntry::getRepositoryPath);
		List<String> addedNames = PathByNameIndex.extractNamesFromPaths(
				UniformPathCompatibilityUtil.asUniformPathStrings(addedPathsAsList));

		// look up all known paths for the names of the added files
		List<PathEntry> pathEntries = pathIndex.getPathsByNames(addedNames);

		List<CloneChunkList> addedElementsChunks = byPathIndexHead
				.getChunksForElements(UniformPathCompatibilityUtil.asUniformPathStrings(addedPathsAsList));

		Map<UniformPath, ElementHistoryEntry> matches = new HashMap<>();
		int numberOfFileNames = addedNames.size();
		// The loop runs over names, which assumes one name per code path so all three lists stay
		// aligned.
		for (int i = 0; i < numberOfFileNames; ++i) {
			PathEntry pathEntry = pathEntries.get(i);
			// no entry means that the file name is unknown to the path index
			if (pathEntry == null) {
				LOGGER.error("No full path found for file name '" + addedNames.get(i) + "' anywhere in the repository. Skipping this entry.");
				continue;
			}

			performPairwiseComparisonWithOriginCandidates(codePathEntries.get(i),
					addedElementsChunks.get(i),
					getSortedCandidatePaths(codePathEntries.get(i).getRepositoryPath().toStringAsMigrationFrontier(), pathEntry, commit), matches);
		}

		return matches;
	}

	private static List<String> getSortedCandidatePaths(String filePath,
			PathEntry pathEntry, CommitDescriptor commit) {
		List<String> candidates = new ArrayList<>();
		for (String path : pathEntry.getAllPaths()) {

			Long deletedTimestamp = pathEntry.getDeletedTimestamp(path);

			if (!path.equals(filePath)
					&& pathEntry.getAddedTimestamp(path) < commit.getTimestamp() && (deletedTimestamp == null
					|| deletedTimestamp == commit.getTimestamp())) {
				candidates.add(path);
			}
		}

		// make sure the most likely candidate is the first one
		candidates.sort(new PathSimilaritySorter(filePath));

		return candidates;
	}

	private void performPairwiseComparisonWithOriginCandidates(RepositoryChangeEntry addedPath,
			CloneChunkList addedElementChunks, List<String> originCandidates,
			Map<UniformPath, ElementHistoryEntry> matches) throws StorageException {

		if (originCandidates.isEmpty()) {
			return;
		}

		List<CloneChunkList> oldElementsChunks = byPathIndexParent.getChunksForElements(originCandidates);
		for (int i = 0; i < originCandidates.size(); ++i) {
			String originCandidate = originCandidates.get(i);
			CloneChunkList oldElementChunks = oldElementsChunks.get(i);

			/*
			 * Note: We could do metrics here for element type matching which do a name comparison (API, size, ...) in
			 * addition.
			 */
			double matchedCoverage = CloneBasedElementHistoryMatcher.getMatchedCoverage(addedElementChunks,
					oldElementChunks, byPathIndexHead.getChunkLength(), CLONE_THRESHOLD);
			// Any positive coverage already passed the 0.5 threshold on both sides, since failures
			// return -1.
			if (matchedCoverage > 0) {
				// take the first origin candidate which has a minimum of clone coverage
				matches.put(addedPath.getRepositoryPath(),
						new ElementHistoryEntry(originCandidate, commit.getFirstParentCommit(), commit,
								EElementHistoryChangeType.MOVE, addedPath.getChangeEntryOrigin()));
				return;
			}
		}
	}

	/** Sorts the most likely move candidates first by calculating their path distance. */
	private static class PathSimilaritySorter implements Comparator<String> {
		private final String[] splitPath;

		public PathSimilaritySorter(String path) {
			this.splitPath = UniformPathUtils.splitPath(path);
		}

		@Override
		public int compare(String path1, String path2) {
			Diff.Delta<String> delta1 = Diff.computeDelta(UniformPathUtils.splitPath(path1),
					this.splitPath);
			Diff.Delta<String> delta2 = Diff.computeDelta(UniformPathUtils.splitPath(path2),
					this.splitPath);

			return delta1.getSize() - delta2.getSize();
		}
	}

	/**
	 * The threshold used to determine if two element types and sizes indicate that two elemenets notably cover each
	 * other and are therefore likely "origins" of the same (or a new) element.
	 */
	private static final double CLONE_THRESHOLD = 0.5;

}

package com.melnevo.index.code_change;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility class to create a method info for a new region.
 */
public class MethodInfoForRegionCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit that contains a new version of the regions. */
	private final CommitDescriptor commit;

	/**
	 * Creates a method info creator for the given commit.
	 */
	public MethodInfoForRegionCreator(CommitDescriptor currentCommit) {
		this.commit = currentCommit;
	}

	/**
	 * Creates the method info for the new region based on the given old region.
	 */
	public MethodInfo createMethodInfoForParents(MatchRegion newRegion, List<MatchedRegionWrapper> oldRegionWrappers) {
		// Timestamps come only from the first wrapper, so the order of oldRegionWrappers matters.
		Pair<Long, Long> timestamps = computeTimestamps(oldRegionWrappers);

		PairList<CommitDescriptor, String> predecessorCommitsWithKeys = new PairList<>();
		PairList<Integer, Long> semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp = new PairList<>();
		Set<ExecutedMethodIndex.ExecutedMethodAccessKey> crossAnnotationKeys = new HashSet<>();

		// add predecessors from old commits
		for (MatchedRegionWrapper oldRegionWrapper : oldRegionWrappers) {
			MatchRegion matchedOldRegion = oldRegionWrapper.getOldRegion();
			MethodInfo oldMethodInfo = oldRegionWrapper.getMethodInfo();
			// A dummy still takes a slot, so the predecessor indices stay lined up with
			// oldRegionWrappers.
			if (matchedOldRegion == null || oldMethodInfo == null) {
				addDummyPredecessor(predecessorCommitsWithKeys);
			} else {
				CommitDescriptor oldRegionCommit = oldMethodInfo.getLastInfoUpdateCommit();
				predecessorCommitsWithKeys.add(oldRegionCommit, createPredecessorId(matchedOldRegion));

				if (oldRegionWrapper.isSemanticallyEquivalentToNewRegion()) {
					// Records the index of the entry just added, so each index points into
					// predecessorCommitsWithKeys.
					semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp
							.add(predecessorCommitsWithKeys.size() - 1, oldMethodInfo.getLastChangedTimestamp());

					// cross annotations are only added for semantically equivalent regions
					crossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
					// The old region's own key is also added, besides the keys it already carried
					// over.
					crossAnnotationKeys.add(new ExecutedMethodIndex.ExecutedMethodAccessKey(
							matchedOldRegion.getUniformPath(),
							oldMethodInfo));
				}
			}
		}

		// This can only happen when oldRegionWrappers is empty, since every wrapper adds an entry.
		if (predecessorCommitsWithKeys.isEmpty()) {
			LOGGER.error("Predecessors should not be empty for "
					+ newRegion.getQualifiedId() + " in commit " + commit.toString()
					+ " . A dummy predecessor will be created.");
			addDummyPredecessor(predecessorCommitsWithKeys);
		}

		return new MethodInfo(newRegion.getSimpleName(), timestamps.getFirst(), timestamps.getSecond(),
				newRegion.getContentHash(), commit, predecessorCommitsWithKeys,
				crossAnnotationKeys, isTrivialMethod(newRegion),
				semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp);
	}

	private static boolean isTrivialMethod(MatchRegion newRegion) {
		MatchRegionContent matchContent = newRegion.getContent();
		if (matchContent != null) {
			return matchContent.isTrivial();
		}
		return false;
	}

	/** Computes a pair of creation and last changed timestamps for a new region. */
	private Pair<Long, Long> computeTimestamps(List<MatchedRegionWrapper> oldRegionWrappers) {
		// With no predecessor, or one with no method info, the region counts as created and
		// changed in this commit.
		if (oldRegionWrappers.isEmpty()) {
			return new Pair<>(
					commit.getTimestamp(),
					commit.getTimestamp()
			);
		}

		MatchedRegionWrapper firstPredecessorRegion = oldRegionWrappers.get(0);
		MethodInfo oldMethodInfo = firstPredecessorRegion.getMethodInfo();
		if (oldMethodInfo == null) {
			return new Pair<>(
					commit.getTimestamp(),
					commit.getTimestamp()
			);
		} else {
			long lastChangedTimestamp = commit.getTimestamp();
			// A non-equivalent predecessor keeps its creation time, but the last-changed time is
			// moved to this commit.
			if (firstPredecessorRegion.isSemanticallyEquivalentToNewRegion()) {
				lastChangedTimestamp = oldMethodInfo.getLastChangedTimestamp();
			}
			return new Pair<>(
					oldMethodInfo.getCreationTimestamp(),
					lastChangedTimestamp
			);
		}
	}

	/**
	 * Returns the unique identifier for the old region that is used as the "key" to identify the
	 * methodInfo predecessor. It is built from the path and the region.
	 */
	private static String createPredecessorId(MatchRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
	}

	/** Adds a dummy method info predecessor with a non-resolvable key. */
	private void addDummyPredecessor(PairList<CommitDescriptor, String> predecessors) {
		MethodInfo.addDummyPredecessor(commit.getBranchName(), predecessors);
	}
}

package com.melnevo.index.blacklisting;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.base.MergeCommitAnalysisStepBase;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Performs a conflict resolution strategy when merging. In the case that a user
 * blacklisted the same finding on different branches, the branch where the most
 * recent blacklisting happened wins.
 * 
 * The first parent is ignored, and all other parents are merged using the
 * conflict resolution strategy.
 */
public class FindingsBlacklistMerger extends MergeCommitAnalysisStepBase {

	/**
	 * One read-only index per parent revision, in parent order; element 0 is the first parent.
	 */
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<FindingBlacklistIndex> parentFindingBlacklistIndices;

	/**
	 * The merge result is written here, on top of the first parent's content.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Merges a new blacklist entry with an old, using the conflict resolution
	 * strategy so that the more recent blacklisting for one finding wins.
	 */
	private static FindingBlacklistInfo merge(FindingBlacklistInfo oldValue,
			FindingBlacklistInfo newValue) {
		// On equal timestamps the old value is kept, so ties never replace an existing entry.
		if (newValue.getTimestamp() > oldValue.getTimestamp()) {
			return newValue;
		} else {
			return oldValue;
		}
	}

	@Override
	protected void processMergeCommit() throws StorageException {
		// A merge commit always has at least two parents; fewer means the step was run on a
		// non-merge commit.
		Preconditions.checkState(parentFindingBlacklistIndices.size() > 1,
				"Expecting more than to parent indexes for merge commit.");

		PairList<String, FindingBlacklistInfo> allEntries = new PairList<>();
		// Starts at 1 because the first parent's entries are already present in the target index
		// and are not re-added.
		for (int i = 1; i < parentFindingBlacklistIndices.size(); i++) {
			FindingBlacklistIndex blacklistIndex = parentFindingBlacklistIndices.get(i);
			blacklistIndex.getAllBlacklistInfos().forEach(allEntries::add);
		}
		// Duplicate finding ids across parents are resolved pairwise by merge, so the newest
		// timestamp survives.
		findingBlacklistIndex.setOrMergeBlacklistEntries(allEntries,
				FindingsBlacklistMerger::merge);
	}

}

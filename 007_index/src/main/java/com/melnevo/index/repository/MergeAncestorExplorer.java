package com.melnevo.index.repository;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Class responsible for exploring the ancestors of a source branch (e.g., of a pull request or
 * merge request) that were not yet merged into the target branch.
 */
public class MergeAncestorExplorer {

	private final MergedRevisionsFilter sourceMergedRevisionFilter;
	private final MergedRevisionsFilter targetMergedRevisionFilter;

	public MergeAncestorExplorer(MergedRevisionsFilter sourceMergedRevisionFilter,
								 MergedRevisionsFilter targetMergedRevisionFilter) {
		this.sourceMergedRevisionFilter = sourceMergedRevisionFilter;
		this.targetMergedRevisionFilter = targetMergedRevisionFilter;
	}

	/**
	 * Explores the ancestors of the given source commit using the source filter, stopping at the given stop commits.
	 */
	public Set<CommitDescriptor> exploreAncestorsOfSourceCommit(CommitDescriptor sourceCommit,
																Set<CommitDescriptor> stopCommits,
																Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits) throws RepositoryException {
		return exploreAncestors(sourceCommit, stopCommits, parentedCommits, sourceMergedRevisionFilter);
	}

	/**
	 * Similar to {@link #exploreAncestorsOfSourceCommit} but explores the ancestors of the given target commit using
	 * the target filter.
	 */
	public Set<CommitDescriptor> exploreAncestorsOfTargetCommit(CommitDescriptor targetCommit,
																Set<CommitDescriptor> stopCommits,
																Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits) throws RepositoryException {
		return exploreAncestors(targetCommit, stopCommits, parentedCommits, targetMergedRevisionFilter);
	}

	private Set<CommitDescriptor> exploreAncestors(CommitDescriptor startCommit, Set<CommitDescriptor> stopCommits,
												   Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits,
												   MergedRevisionsFilter mergedRevisionsFilter) throws RepositoryException {
		Set<CommitDescriptor> ancestors = new HashSet<>();
		Queue<CommitDescriptor> queue = new ArrayDeque<>();
		queue.add(startCommit);
		while (!queue.isEmpty()) {
			CommitDescriptor next = queue.poll();

			// Commits absent from the map are dead ends and are not counted as ancestors.
			ParentedCommitDescriptor parentedNext = parentedCommits.get(next);

			if (parentedNext == null) {
				continue;
			}
			// Skip accepted commits that were already recorded as ancestors
			else if (mergedRevisionsFilter.isContainedInMergeOrOnInitialBranch(parentedNext)
					&& !ancestors.add(next)) {
				continue;
			}

			// Stop commits are recorded as ancestors if accepted, but their parents are not
			// explored.
			if (stopCommits.contains(next)) {
				// Defines when to stop exploring the parenting line.
				continue;
			}

			// Breadth-first: parents are appended to the queue in the order getParentCommits
			// returns them.
			queue.addAll(parentedNext.getParentCommits());
		}
		return ancestors;
	}

	public static MergeAncestorExplorer getMergeAncestorExplorerWithAcceptAllFilters() {
		// Both filters accept everything, so source and target exploration behave identically.
		return new MergeAncestorExplorer(new AcceptAllMergedRevisionsFilter(null),
				new AcceptAllMergedRevisionsFilter(null));
	}

}

package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility for resolving the {@link CommitDescriptor}s which need to be deleted during the rollback. These commits are
 * determined from all commits available as well as the provided {@link RollbackRequest}.
 */
final class RollbackDataComputationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private RollbackDataComputationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Given a {@link RollbackRequest}, determine which commits should be deleted from the updated
	 * {@link ProjectStorageSystem}.
	 *
	 * The commits are sorted by their timestamp in descending order.
	 */
	public static SequencedSet<CommitDescriptor> resolveDeletedCommits(RollbackRequest rollbackRequest,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);
		// Commits from the descriptor index and from the commit trees are combined. Duplicates
		// collapse later when they are put into the TreeSet.
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>(commitDescriptorIndex.getAllCommits());
		allCommits.addAll(collectCommitsFromCommitTrees(projectStorageSystem));
		return resolveDeletedCommits(rollbackRequest, allCommits);
	}

	/**
	 * Given a {@link RollbackRequest}, determine which commits should be deleted from the {@link ProjectStorageSystem}.
	 */
	public static SequencedSet<CommitDescriptor> resolveDeletedCommits(RollbackRequest rollbackRequest,
			Collection<ParentedCommitDescriptor> allCommits) {
		// The TreeSet sorts ascending by the descriptor's natural order and drops equal entries.
		// The transitive pass below depends on parents being visited before their children.
		SequencedSet<ParentedCommitDescriptor> sortedCommits = new TreeSet<>(allCommits);
		SequencedSet<CommitDescriptor> deletedCommits = resolveDeletedCommitsByBranchType(rollbackRequest,
				sortedCommits);
		// This reverses the ascending result, so callers receive commits newest first.
		return deletedCommits.reversed();
	}

	@VisibleForTesting
	static SequencedSet<CommitDescriptor> resolveDeletedCommitsByBranchType(RollbackRequest rollbackRequest,
			SequencedSet<ParentedCommitDescriptor> allCommits) {

		String rollbackBranch = rollbackRequest.schedulingCommit().getBranchName();
		// The all-branches marker removes every commit newer than the scheduling timestamp,
		// whatever its branch.
		if ("###all-branches###".equals(rollbackBranch)) {
			long timestamp = rollbackRequest.schedulingCommit().getTimestamp();
			return allCommits.stream().filter(commit -> commit.getTimestamp() > timestamp)
					.map(ParentedCommitDescriptor::getCommit).collect(Collectors.toCollection(LinkedHashSet::new));
		}
		// A pre-commit rollback stays on its own branch and does not follow children onto other
		// branches.
		if (PreCommitUtils.isPreCommitBranch(rollbackBranch)) {
			long timestamp = rollbackRequest.schedulingCommit().getTimestamp();
			return allCommits.stream().map(ParentedCommitDescriptor::getCommit)
					.filter(c -> rollbackBranch.equals(c.getBranchName()) && c.getTimestamp() > timestamp)
					.collect(Collectors.toCollection(LinkedHashSet::new));
		}
		return resolveTransitiveDeletedCommits(allCommits, rollbackRequest.rollbackCommits());
	}

	/** Resolve transitive dependencies between all commits and commits being deleted. */
	private static SequencedSet<CommitDescriptor> resolveTransitiveDeletedCommits(
			SequencedSet<ParentedCommitDescriptor> allCommits, Set<CommitDescriptor> rollbackCommits) {
		// If a branch has several rollback commits, the earliest timestamp wins. Note that this
		// threshold is not decremented, unlike the one in RollbackData.
		Map<String, Long> timestampByBranch = rollbackCommits.stream().collect(
				Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp, Long::min));
		SequencedSet<CommitDescriptor> deletedCommits = new LinkedHashSet<>();
		for (ParentedCommitDescriptor commit : allCommits) {
			if (RollbackData.shouldBeDeleted(commit.getCommit(), timestampByBranch)) {
				deletedCommits.add(commit.getCommit());
			} else if (commit.getParentCommits().stream().anyMatch(deletedCommits::contains)) {
				timestampByBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Long::min);
				deletedCommits.add(commit.getCommit());
			}
		}
		return deletedCommits;
	}

	/**
	 * Collects all commits from the Commit Tree.
	 *
	 * @param projectStorage The storage from which we collect the commits
	 * @return A list of the parented commit descriptors of the commits contained in the Commit Tree.
	 */
	private static List<ParentedCommitDescriptor> collectCommitsFromCommitTrees(ProjectStorageSystem projectStorage) throws StorageException {
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>();
		CommitTreeIndex.listCommitTrees(projectStorage).forEach((key, commitTree) -> {
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				// Nodes without an adjusted timestamp are not added as commits themselves, but
				// they can still appear as parents using their original timestamp.
				if (node.getAdjustedTimestamp().isPresent()) {
					LOGGER.debug("Trying to create a parented commit descriptor for node: {}; parents: {}", node,
							node.getParents());
					ParentedCommitDescriptor commit = new ParentedCommitDescriptor(
							getAdjustedCommitDescriptor(node),
							CollectionUtils.map(node.getParents(), RollbackDataComputationUtils::getAdjustedCommitDescriptor));
					allCommits.add(commit);
				}
			}
		});
		return allCommits;
	}

	private static CommitDescriptor getAdjustedCommitDescriptor(ICommitTreeNode node) {
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getAdjustedCommitDescriptor();
		}
		return new CommitDescriptor(node.getBranchName(), node.getOriginalTimestamp());
	}
}

package com.melnevo.index.precommit;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.jspecify.annotations.NullMarked;

/**
 * A scheduled trigger that deletes pre-commit requests of branches that exceed the configured pre-commit limits, i.e.
 * branches that are older than the maximum commit age or that exceed the maximum number of branches per user. For
 * each such branch, a rollback to the root commit of the branch is requested.
 */
@NullMarked
public class DeleteStalePreCommitBranchesTrigger extends ChangeRetrieverAnalysisStep {

	public final static Duration SCHEDULING_INTERVAL = Duration.ofDays(1);

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@Override
	protected final Collection<IPostTriggerAction.RequestRollback> executeChangeRetriever() throws Exception {
		// Limits are read on each run, so changes to the server option take effect at the next
		// scheduled execution.
		PreCommitLimitsOption preCommitLimits = ServerOptionRegistry.getInstance()
				.getServerOption(
						"precommit.limit.options",
						PreCommitLimitsOption.class,
						serverOptionIndex
				);
		Set<CommitDescriptor> rollbackBaseCommits = getRollbackBaseCommits(
				preCommitLimits.getMaxCommitAge(),
				preCommitLimits.getMaxUserBranches()
		);
		if (rollbackBaseCommits.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		List<RollbackRequest> rollbackRequests = new ArrayList<>();
		for (CommitDescriptor rollbackBaseCommit : rollbackBaseCommits) {
			// Stored requests are deleted before the rollback is requested, so they are not
			// processed again for a branch being removed.
			activeRequestsIndex.deleteRequestsForBranch(rollbackBaseCommit.getBranchName());

			rollbackRequests.add(
					RollbackRequest.builder()
							.withRollbackCommit(rollbackBaseCommit, RollbackRequest.ERollbackInclusiveness.INCLUSIVE)
							.withReason("Scheduled due to pre-commit cleanup.")
							.neverPostpone()
							.build()
			);
		}
		return rollbackRequests.stream().map(IPostTriggerAction.RequestRollback::new).toList();
	}

	/**
	 * Returns the root commits of all pre-commit branches that should be deleted.
	 */
	private Set<CommitDescriptor> getRollbackBaseCommits(
			int maxCommitAge,
			int maxUserBranches
	) throws StorageException {
		// Reduces all stored commits per branch to a pair of its earliest (root) and latest (head)
		// commit. With timestamps 5, 9 and 7, the result is root 5 and head 9.
		Map<String, Pair<CommitDescriptor, CommitDescriptor>> preCommitBranchesWithRootAndHead = activeRequestsIndex
				.getPreCommitCommits()
				.stream()
				.collect(
						Collectors.toMap(
								CommitDescriptor::getBranchName,
								c -> new Pair<>(c, c),
								(left, right) -> new Pair<>(
										ComparableUtils.min(left.getFirst(), right.getFirst()),
										ComparableUtils.max(left.getSecond(), right.getSecond())
								)
						)
				);

		// Only heads are grouped per user, since activity and age are judged by a branch's latest
		// commit.
		Map<String, Set<CommitDescriptor>> preCommitBranchHeadsPerUser = preCommitBranchesWithRootAndHead.values()
				.stream()
				.map(ImmutablePair::getSecond)
				.collect(Collectors.groupingBy(PreCommitUtils::extractUserName, Collectors.toSet()));

		Set<String> branchesToDelete = new HashSet<>();
		for (Set<CommitDescriptor> preCommitBranchHeadsForUser : preCommitBranchHeadsPerUser.values()) {
			branchesToDelete.addAll(getBranchesToDeleteForUser(
					preCommitBranchHeadsForUser,
					maxCommitAge,
					maxUserBranches
			));
		}

		return branchesToDelete
				.stream()
				.map(preCommitBranchesWithRootAndHead::get)
				.map(ImmutablePair::getFirst)
				.collect(Collectors.toSet());
	}

	/**
	 * Gets all pre-commit branches that we consider limit-exceeding and thus consider for deletion. Very old branches
	 * are immediately considered for deletion, while others are compared, based on their "branch activity" with the
	 * user's other branches.
	 */
	private static Set<String> getBranchesToDeleteForUser(
			Set<CommitDescriptor> preCommitBranchHeads,
			int maxCommitAge,
			int maxUserBranches
	) {
		// A maxCommitAge of 0 makes the deadline the current time, so almost every branch counts
		// as dead.
		Instant deadline = Instant.now().minus(Duration.ofDays(maxCommitAge));

		// Immediately consider very old branches for deletion
		Set<CommitDescriptor> deadBranchHeads = preCommitBranchHeads
				.stream()
				.filter(branchHead -> Instant.ofEpochMilli(branchHead.getTimestamp()).isBefore(deadline))
				.collect(Collectors.toSet());
		Set<CommitDescriptor> activeBranchHeads = CollectionUtils.differenceSet(
				preCommitBranchHeads,
				deadBranchHeads
		);

		// A user may only have at most maxUserBranches. Sort their still-active branches by their head commit, newest
		// first. Consider the branches that exceed the limit for deletion.
		Set<CommitDescriptor> mostActiveBranchHeads = activeBranchHeads
				.stream()
				.sorted(Comparator.<CommitDescriptor>reverseOrder())
				.limit(maxUserBranches)
				.collect(Collectors.toSet());
		Set<CommitDescriptor> leastActiveBranchHeads = CollectionUtils.differenceSet(
				activeBranchHeads,
				mostActiveBranchHeads
		);

		return CollectionUtils.unionSet(
				toBranchNames(deadBranchHeads),
				toBranchNames(leastActiveBranchHeads)
		);
	}

	private static Set<String> toBranchNames(Set<CommitDescriptor> branchHeads) {
		return branchHeads.stream().map(CommitDescriptor::getBranchName).collect(Collectors.toSet());
	}
}

package com.melnevo.core.precommit;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class providing methods to deal with Branch-per-pre-commit branches.
 */
public final class PreCommitUtils {

	/**
	 * Prefix of strings that are pre-commit branches.
	 */
	public static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/**
	 * Infix to create a pre-commit branch name from a user name and a commit
	 * id.
	 */
	private static final String PRECOMMIT_COMMIT_INFIX = "__commit__";

	/**
	 * Infix to create a pre-commit branch name from a user name and a branch
	 * name.
	 */
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";

	/** Suffix of the alias name of a pre-commit branch. */
	public static final String PRECOMMIT_BRANCH_ALIAS = "'s pre-commit branch";

	/**
	 * Identifier of the Connector by which the pre-commit branches have been
	 * added.
	 */
	public static final String PRECOMMIT_CONNECTOR_IDENTIFIER = PRECOMMIT_BRANCH_PREFIX;

	/** The name of the trigger that creates pre-commit branches. */
	private static final String PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME = "PreCommitRequestChangeRetriever";

	/**
	 * Checks whether this job is scheduled on a pre-commit branch.
	 */
	public static boolean isPrecommitJob(JobDescriptor job) {
		// A job without a scheduling commit is not a pre-commit job; the null check keeps
		// isPreCommitBranch from dereferencing null.
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		return schedulingCommit != null && isPreCommitBranch(schedulingCommit);
	}

	/**
	 * Checks whether the provided trigger name creates pre-commit branches.
	 */
	public static boolean isPrecommitChangeRetriever(String triggerName) {
		return PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME.equals(triggerName);
	}

	/**
	 * Creates a unique pre-commit branch name, which is based on the username
	 * and the commit ID given.
	 */
	public static String createPrecommitBranchNameForCommitId(String username, String commitId) {
		// No separator is escaped, so a user name containing "__commit__" or "__branch__" makes
		// extractUserName cut it short.
		return PRECOMMIT_BRANCH_PREFIX + username + PRECOMMIT_COMMIT_INFIX + commitId;
	}

	/**
	 * Creates a unique pre-commit branch name, which is based on the username
	 * and the branch name given.
	 */
	public static String createPrecommitBranchNameForBranchName(String username, String branchName) {
		// Example: user "alice" and branch "feature" give "__precommit__alice__branch__feature".
		return PRECOMMIT_BRANCH_PREFIX + username + PRECOMMIT_BRANCH_INFIX + branchName;
	}

	/**
	 * @see #isPreCommitBranch(String)
	 */
	public static boolean isPreCommitBranch(CommitDescriptor commit) {
		return isPreCommitBranch(commit.getBranchName());
	}

	/**
	 * Checks whether the given branch name denotes a pre-commit branch.
	 */
	public static boolean isPreCommitBranch(String branch) {
		// Only the prefix is checked, so a plain "__precommit__" with no user still counts; a null
		// branch throws.
		return branch.startsWith(PreCommitUtils.PRECOMMIT_BRANCH_PREFIX);
	}

	/**
	 * Checks whether the given branch name denotes a pre-commit 3 branch, i.e. a pre-commit branch created for a
	 * commit ID or a branch name (see {@link #createPrecommitBranchNameForCommitId(String, String)} and
	 * {@link #createPrecommitBranchNameForBranchName(String, String)}), unlike the older pre-commit branches of
	 * form <code>'__precommit__' + username</code>.
	 */
	public static boolean isPrecommit3BranchName(String branch) {
		return isPreCommitBranch(branch)
				&& (branch.contains(PRECOMMIT_COMMIT_INFIX) || branch.contains(PRECOMMIT_BRANCH_INFIX));
	}

	/**
	 * Extracts the user name from the branch of a {@link CommitDescriptor}.
	 *
	 * @see #extractUserName(String)
	 */
	public static String extractUserName(CommitDescriptor commit) {
		return extractUserName(commit.getBranchName());
	}

	/**
	 * Extracts the user name embedded in a pre-commit branch name.
	 * <p>
	 * Pre-commit branch names are of form
	 * <code>'__precommit__' + username</code> or
	 * <code>'__precommit__' + username + '__branch__' + branchname</code> or
	 * <code>'__precommit__' + username + '__commit__' + commitname</code>.
	 */
	public static String extractUserName(String preCommitBranch) {
		// The branch infix is tested before the commit infix, so for
		// "__precommit__a__branch__x__commit__y" the result is "a".
		String result = StringUtils.stripPrefix(preCommitBranch, PRECOMMIT_BRANCH_PREFIX);
		if (result.contains(PRECOMMIT_BRANCH_INFIX)) {
			return result.substring(0, result.indexOf(PRECOMMIT_BRANCH_INFIX));
		} else if (result.contains(PRECOMMIT_COMMIT_INFIX)) {
			return result.substring(0, result.indexOf(PRECOMMIT_COMMIT_INFIX));
		}
		// Neither infix present: the whole remainder is the user name, matching the bare
		// "'__precommit__' + username" form.
		return result;
	}

	/**
	 * Deletes the given pre-commit branches from the given branching layer (rolled back to their first timestamp) and
	 * schedules a forced rollback of these branches in the project, so that its analysis data on them is removed as
	 * well. The reason is recorded with the rollback.
	 */
	public static void deletePrecommitBranches(IBranchingLayer branchingLayer, List<String> preCommitBranches,
			InternalProjectId internalProjectId, PublicProjectId publicProjectId, IndexLayer indexLayer, String reason)
			throws StorageException {
		if (preCommitBranches.isEmpty()) {
			return;
		}
		Map<String, Long> timestampByBranch = new LinkedHashMap<>();
		preCommitBranches.forEach(branch -> timestampByBranch.put(branch, 1L));
		branchingLayer.performRollback(timestampByBranch);
		List<CommitDescriptor> rollbackCommits = CollectionUtils.map(timestampByBranch.keySet(),
				branch -> new CommitDescriptor(branch, 1L));
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				new JobDescriptor(internalProjectId, publicProjectId, ForceRollbackTrigger.class,
						new RollbackRequestedCommitDescriptor(rollbackCommits, reason), reason, UUID.randomUUID()));
	}

	/** Constructor */
	private PreCommitUtils() {
		// Throwing here also blocks instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}

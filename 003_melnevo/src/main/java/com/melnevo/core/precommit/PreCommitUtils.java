package com.melnevo.core.precommit;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for working with pre-commit analysis jobs and their branches.
 *
 * <p>Pre-commit analysis creates temporary branch names for commits or branch names that are not yet committed.
 * This class provides methods for creating, identifying, and extracting information from these pre-commit
 * branch names.
 */
public final class PreCommitUtils {

	/** Prefix for all pre-commit branch names. */
	public static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";
	/** Infix used when a pre-commit branch is created from a specific commit ID. */
	private static final String PRECOMMIT_COMMIT_INFIX = "__commit__";
	/** Infix used when a pre-commit branch is created from a branch name. */
	private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";
	/** Human-readable alias used in user-facing messages for pre-commit branches. */
	public static final String PRECOMMIT_BRANCH_ALIAS = "'s pre-commit branch";
	/** Connector identifier for pre-commit uploads. */
	public static final String PRECOMMIT_CONNECTOR_IDENTIFIER = "__precommit__";

	/**
	 * Checks whether the given job was scheduled for a pre-commit branch. A job scheduled with a commit that has
	 * a branch name like {@code __precommit__foo__commit__HEAD} (temporary user branch) is a pre-commit job.
	 *
	 * @param job The job to check.
	 * @return {@code true} if the job is associated with a pre-commit branch; {@code false} otherwise.
	 * @see #PRECOMMIT_BRANCH_PREFIX
	 */
	public static boolean isPrecommitJob(JobDescriptor job) {
		// A job without a scheduling commit is never treated as a pre-commit job, so the null
		// check must stay before the branch lookup.
		CommitDescriptor schedulingCommit = job.getSchedulingCommitDescriptor();
		return schedulingCommit != null && isPreCommitBranch(schedulingCommit);
	}

	/**
	 * Checks if the given trigger ID represents a pre-commit change retriever analysis step, i.e. a change
	 * retriever step of the {@code precommit-uploads} connector.
	 *
	 * @param triggerId The trigger ID to check.
	 * @return {@code true} if this is a pre-commit change retriever; {@code false} otherwise.
	 * @see ChangeRetrieverAnalysisStep
	 */
	public static boolean isPrecommitChangeRetriever(TriggerId<?> triggerId) {
		// Both conditions must hold: the step class must be a change retriever (or subclass) and
		// the connector ID must be present and equal to "precommit-uploads"; an empty connector ID
		// yields false.
		return ChangeRetrieverAnalysisStep.class.isAssignableFrom(triggerId.getStepClass()) &&
				triggerId.getConnectorId().filter("precommit-uploads"::equals).isPresent();
	}

	/**
	 * Creates a pre-commit branch name for a specific commit ID.
	 *
	 * <p>The resulting branch name follows the pattern
	 * {@code __precommit__<userName>__commit__<commitId>}.
	 *
	 * @param userName The user name creating the pre-commit branch.
	 * @param commitId The commit ID for which the branch is being created.
	 *
	 * @return The pre-commit branch name.
	 */
	public static String createPrecommitBranchNameForCommitId(String userName, String commitId) {
		// Example: user "alice" and commit "abc" give "__precommit__alice__commit__abc". Nothing
		// is escaped, so a user name containing an infix makes extractUserName cut it short.
		return PRECOMMIT_BRANCH_PREFIX + userName + PRECOMMIT_COMMIT_INFIX + commitId;
	}

	/**
	 * Creates a pre-commit branch name for a specific branch name.
	 *
	 * <p>The resulting branch name follows the pattern
	 * {@code __precommit__<userName>__branch__<branchName>}.
	 *
	 * @param userName The user name creating the pre-commit branch.
	 * @param branchName The branch name for which the pre-commit branch is being created.
	 *
	 * @return The pre-commit branch name.
	 */
	public static String createPrecommitBranchNameForBranchName(String userName, String branchName) {
		// Example: user "alice" and branch "main" give "__precommit__alice__branch__main".
		return PRECOMMIT_BRANCH_PREFIX + userName + PRECOMMIT_BRANCH_INFIX + branchName;
	}

	/**
	 * Checks if the given commit descriptor represents a pre-commit branch.
	 *
	 * @param commit The commit descriptor to check.
	 *
	 * @return {@code true} if the commit is on a pre-commit branch; {@code false} otherwise.
	 */
	public static boolean isPreCommitBranch(CommitDescriptor commit) {
		return isPreCommitBranch(commit.getBranchName());
	}

	/**
	 * Checks if the given branch name represents a pre-commit branch.
	 *
	 * @param branch The branch name to check.
	 *
	 * @return {@code true} if the branch is a pre-commit branch; {@code false} otherwise.
	 */
	public static boolean isPreCommitBranch(String branch) {
		// Only the prefix is checked, so any branch starting with "__precommit__" counts, whether
		// or not it has an infix.
		return branch.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/**
	 * Extracts the user name from a pre-commit commit descriptor.
	 *
	 * <p>The user name is extracted from the branch name according to the pre-commit branch naming schema.
	 *
	 * @param commit The pre-commit commit descriptor from which to extract the user name.
	 *
	 * @return The extracted user name.
	 *
	 * @see #extractUserName(String)
	 */
	public static String extractUserName(CommitDescriptor commit) {
		return extractUserName(commit.getBranchName());
	}

	/**
	 * Extracts the user name from a pre-commit branch name string.
	 *
	 * <p>The user name is extracted from the branch name according to the pre-commit branch naming schema.
	 *
	 * @param preCommitBranch The pre-commit branch name from which to extract the user name.
	 *
	 * @return The extracted user name.
	 */
	public static String extractUserName(String preCommitBranch) {
		// Example: "__precommit__alice__commit__abc" becomes "alice__commit__abc" here, and the
		// result below is "alice".
		String result = StringUtils.stripPrefix(preCommitBranch, PRECOMMIT_BRANCH_PREFIX);
		// The branch infix is tested first; if a name holds both infixes, the text before the
		// first "__branch__" is returned, even when "__commit__" appears earlier.
		if (result.contains(PRECOMMIT_BRANCH_INFIX)) {
			return result.substring(0, result.indexOf(PRECOMMIT_BRANCH_INFIX));
		} else if (result.contains(PRECOMMIT_COMMIT_INFIX)) {
			return result.substring(0, result.indexOf(PRECOMMIT_COMMIT_INFIX));
		}
		// Without either infix, everything after the prefix is returned as the user name.
		return result;
	}

	private PreCommitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}

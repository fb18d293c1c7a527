package com.melnevo.core.precommit;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility class for the handling of pre-commit analysis. */
public final class PreCommitUtils {
    /** Branch name prefix for pre-commit branches. */
    public static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

    /** Placed between the username and the commit ID when creating a precommit branch name. */
    private static final String PRECOMMIT_COMMIT_INFIX = "__commit__";
    /** Placed between the username and the branch name when creating a precommit branch name. */
    private static final String PRECOMMIT_BRANCH_INFIX = "__branch__";

    /** Display name to use for pre-commit branches in the UI. */
    public static final String PRECOMMIT_BRANCH_ALIAS = "'s pre-commit branch";

    /** Name of dynamic pre-commit connectors. */
    public static final String PRECOMMIT_CONNECTOR_IDENTIFIER = "__precommit__";
    /** The name of the Pre-Commit trigger */
    private static final String PRE_COMMIT_CHANGE_RETRIEVER_TRIGGER_NAME = "PreCommitRequestChangeRetriever";

    /** Returns whether the given job is scheduled on a pre-commit branch. */
    public static boolean isPrecommitJob(JobDescriptor job) {
        // Jobs without a scheduling commit are not pre-commit jobs; the null check keeps
        // isPreCommitBranch from receiving null.
        CommitDescriptor schedulingCommit = job.getSchedulingCommitDescriptor();
        return schedulingCommit != null && isPreCommitBranch(schedulingCommit);
    }

    /**
     * Returns whether the given trigger name is the ChangeRetriever for pre-commit triggers.
     */
    public static boolean isPrecommitChangeRetriever(String triggerName) {
        return PRE_COMMIT_CHANGE_RETRIEVER_TRIGGER_NAME.equals(triggerName);
    }

    /**
     * Creates a pre-commit branch name for the given username and commit ID.
     */
    public static String createPrecommitBranchNameForCommitId(String username, String commitId) {
        // Example: user "alice" and commit "abc" give "__precommit__alice__commit__abc". The
        // username must not contain either infix or extractUserName will cut it short.
        return PRECOMMIT_BRANCH_PREFIX + username + PRECOMMIT_COMMIT_INFIX + commitId;
    }

    /**
     * Creates a pre-commit branch name for the given username and branch name.
     */
    public static String createPrecommitBranchNameForBranchName(String username, String branchName) {
        // Example: user "alice" and branch "main" give "__precommit__alice__branch__main".
        return PRECOMMIT_BRANCH_PREFIX + username + PRECOMMIT_BRANCH_INFIX + branchName;
    }

    /**
     * Returns <em>true</em> if the given commit is a pre-commit special branch commit.
     */
    public static boolean isPreCommitBranch(CommitDescriptor commit) {
        return isPreCommitBranch(commit.getBranchName());
    }

    /**
     * Returns <em>true</em> if the given Git-Branch is a pre-commit special branch.
     */
    public static boolean isPreCommitBranch(String branch) {
        // Only the prefix is checked, so any branch a user names with this prefix counts as
        // pre-commit. A null branch throws.
        return branch.startsWith(PRECOMMIT_BRANCH_PREFIX);
    }

    /** Extracts a username from the given pre-commit commit. */
    public static String extractUserName(CommitDescriptor commit) {
        return extractUserName(commit.getBranchName());
    }

    /** Extracts a username from the given pre-commit branch name. */
    public static String extractUserName(String preCommitBranch) {
        // Strips the prefix so the username is the leading part of what remains.
        String result = StringUtils.stripPrefix(preCommitBranch, PRECOMMIT_BRANCH_PREFIX);
        // The branch infix is checked before the commit infix; a branch name that itself contains
        // "__commit__" still splits at the branch infix.
        if (result.contains(PRECOMMIT_BRANCH_INFIX)) {
            return result.substring(0, result.indexOf(PRECOMMIT_BRANCH_INFIX));
        }
        if (result.contains(PRECOMMIT_COMMIT_INFIX)) {
            return result.substring(0, result.indexOf(PRECOMMIT_COMMIT_INFIX));
        }
        // With neither infix present, everything after the prefix is taken as the username.
        return result;
    }

    private PreCommitUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}

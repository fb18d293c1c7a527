package org.solmerio.engine.index.shared;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for Git ref names ({@code HEAD}, {@code refs/heads/<branch>}) and for the anonymous branch names
 * given to commits that belong to no named branch.
 */
public class GitRefUtils {

	/** The name of the HEAD ref. */
	private static final String HEAD_REF_NAME = "HEAD";

	/** The prefix of the refs of branch heads. */
	private static final String BRANCH_HEAD_REF_PREFIX = "refs/heads/";

	/** The prefix of anonymous branch names, followed by the name of the newest commit of the branch. */
	private static final String ANONYMOUS_BRANCH_PREFIX = "anonymous-";

	/** A full (40 digit) hexadecimal commit hash. */
	private static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("[0-9a-fA-F]{40}");

	private GitRefUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given ref name is the HEAD ref. */
	public static boolean isHeadRef(String refName) {
		return HEAD_REF_NAME.equals(refName);
	}

	/** Returns whether the given ref name is the ref of a branch head ({@code refs/heads/...}). */
	public static boolean isBranchHead(String refName) {
		return refName.startsWith(BRANCH_HEAD_REF_PREFIX);
	}

	/** Returns the name of the branch whose head the given ref is, or empty if it is no branch head ref. */
	public static Optional<String> getBranchNameFromRef(String refName) {
		if (!isBranchHead(refName)) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.stripPrefix(refName, BRANCH_HEAD_REF_PREFIX));
	}

	/** Returns the ref name of the head of the given branch ({@code refs/heads/<branch>}). */
	public static String createBranchHeadRefName(String branchName) {
		return BRANCH_HEAD_REF_PREFIX + branchName;
	}

	/** Returns whether the given revision is a full commit hash or the HEAD ref. */
	public static boolean isCommitHashOrHeadRef(String revision) {
		return isHeadRef(revision) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}

	/** Returns the anonymous branch name for a line of commits whose newest commit has the given name. */
	public static String createAnonymousBranchName(String commitName) {
		return ANONYMOUS_BRANCH_PREFIX + commitName;
	}

	/** Returns whether the given branch name is an anonymous one created by {@link #createAnonymousBranchName}. */
	public static boolean isAnonymousBranchName(@Nullable String branchName) {
		return branchName != null && branchName.startsWith(ANONYMOUS_BRANCH_PREFIX);
	}
}

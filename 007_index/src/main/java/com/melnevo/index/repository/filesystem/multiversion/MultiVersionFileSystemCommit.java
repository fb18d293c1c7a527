package com.melnevo.index.repository.filesystem.multiversion;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A class to map a revision into sortable {@link MultiVersionFileSystemCommit}s across branches.
 */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

	/**
	 * Matches a single revision within a revision directory name. The pattern splits like that:
	 * <ul>
	 * <li>branch name : optional, followed by one of {@code _}, {@code :} or {@code .}; handled if missing.</li>
	 * <li>timestamp : mandatory, numeric.</li>
	 * </ul>
	 */
	private static final Pattern SINGLE_REVISION_PATTERN = Pattern.compile("(?:([-a-zA-Z0-9#]+)[_:.])?(\\d+)");

	/**
	 * The complete folder pattern with mandatory first element. Has optional parent commits for merges, each starting
	 * with an underscore and following the same pattern.
	 *
	 * @see #SINGLE_REVISION_PATTERN
	 */
	private static final Pattern REVISION_DIRECTORY_PATTERN = Pattern
			.compile(SINGLE_REVISION_PATTERN + "(_" + SINGLE_REVISION_PATTERN + ")*");

	private final String directoryName;

	private final String branchName;

	private final long timestamp;

	private final String customCommitMessage;

	/** Other parents which exist because of a merge. */
	private final PairList<String, Long> additionalParentCommits = new PairList<>();

	/**
	 * Create an object for the revision (directory name) with default commit message.
	 *
	 * @param directoryName the revision directory name
	 * @param defaultBranchName describes the default branch
	 * @see MultiVersionFileSystemCommit
	 */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName) throws RepositoryException {
		this(directoryName, defaultBranchName, null);
	}

	/**
	 * Create an object for the revision (directory name) with custom commit message.
	 *
	 * @param directoryName the revision directory name
	 * @param defaultBranchName describes the default branch
	 * @param customCommitMessage if the user wishes to provide its own commit message
	 * @see MultiVersionFileSystemCommit
	 */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName, String customCommitMessage)
			throws RepositoryException {
		this.directoryName = directoryName;
		this.customCommitMessage = customCommitMessage;
		// The full-name check comes first because find() alone would also accept names with stray
		// characters around the revisions.
		if (!REVISION_DIRECTORY_PATTERN.matcher(directoryName).matches()) {
			throw new RepositoryException("Invalid revision directory: " + directoryName + "! Must match "
					+ REVISION_DIRECTORY_PATTERN.pattern());
		}
		// The same single-revision pattern is reused with find() to walk the parts in order; for
		// "main_5_dev:3" the first match is main:5 and the next is dev:3.
		Matcher matcher = SINGLE_REVISION_PATTERN.matcher(directoryName);

		// Use the first element as current item
		matcher.find();
		// A part without a branch prefix, such as "1700", falls back to the default branch.
		branchName = extractBranchName(matcher, defaultBranchName);
		timestamp = extractTimestamp(matcher);

		// Read all remaining commits as parents.
		while (matcher.find()) {
			additionalParentCommits.add(extractBranchName(matcher, defaultBranchName), extractTimestamp(matcher));
		}
	}

	/** Extract the String typed branch name. */
	private static String extractBranchName(Matcher matcher, String defaultBranchName) {
		String branch = matcher.group(1);
		if (branch == null) {
			return defaultBranchName;
		}
		return branch;
	}

	/** Extract the numeric timestamp. */
	private static Long extractTimestamp(Matcher matcher) {
		// A very long digit run that does not fit in a long throws NumberFormatException here.
		return Long.parseLong(matcher.group(2));
	}

	/** @return the name of the repository directory which contains the commit's source code */
	public String getDirectoryName() {
		return directoryName;
	}

	/** @return the name of the branch this commit is on. */
	public String getBranchName() {
		return branchName;
	}

	/** @return the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Other parents which exist because of a merge. */
	public PairList<String, Long> getAdditionalParentCommits() {
		return additionalParentCommits;
	}

	@Override
	public int compareTo(MultiVersionFileSystemCommit o) {
		// Orders only by timestamp; commits on different branches with equal timestamps compare as
		// equal even though equals treats them as different.
		return Long.compare(getTimestamp(), o.getTimestamp());
	}

	/** Get the commit message. */
	public String getCommitMessage() {
		/*
		 * The directory is not included; the current branch name is already part of the revision string.
		 */
		String message = getRevision();
		if (customCommitMessage != null) {
			message += " " + customCommitMessage;
		}
		return message;
	}

	/** Get the unique id of this commit. */
	public String getRevision() {
		// Example: branch "main" and timestamp 1700 give "main:1700".
		return branchName + ":" + timestamp;
	}

	@Override
	public String toString() {
		return getCommitMessage() + additionalParentCommits;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MultiVersionFileSystemCommit)) {
			return false;
		}
		MultiVersionFileSystemCommit other = (MultiVersionFileSystemCommit) obj;
		// Identity is branch and timestamp only; the directory name, parents and message are
		// ignored.
		return branchName.equals(other.branchName) && timestamp == other.timestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Map to the desired {@link CommitDescriptor}. */
	public CommitDescriptor toCommitDescriptor() {
		return new CommitDescriptor(branchName, timestamp);
	}
}

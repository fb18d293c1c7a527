package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A cacheable object for a change in revision X of a SVN repository. The object
 * contains the revision, the list of changed paths and the commit
 * message.
 */
@IndexValueClass
public class SvnChangeEntry implements Serializable, Comparable<SvnChangeEntry> {

	/**
	 * Fake repository root name. If we encounter this string as repository
	 * root, we handle this as if no root is defined.
	 */
	public static final String SINGLE_REPOSITORY_ROOT_NAME = "##single-root##";

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The revision of the change. */
	private final long revision;

	/** The timestamp of the change. */
	private final long timestamp;

	/** The repository root. */
	private final String repositoryRoot;

	/** The author of the change. */
	private final String author;

	/** The commit message of the entry. */
	private final String message;

	/** The paths affected by the change (first) and the change type (second). */
	private final PairList<String, RepositoryChangeInfo> affectedPaths = new PairList<>();

	/**
	 * Set of changed branches given as local working copy paths at the
	 * respective revision. I.e. /trunk or /branches/newfeature
	 */
	private final Set<String> branchNames = new HashSet<>();

	/**
	 * The working copy paths of external definitions that were cleared. Set of string paths obtained
	 * from {@link com.melnevo.index.repository.svn.SvnExternalTarget#getLocalPath()}.
	 */
	private final Set<String> clearedExternalPaths = new HashSet<>();

	/**
	 * The external targets that were added in this revision.
	 */
	private final List<SvnExternalTarget> addedExternalTargets = new ArrayList<>();

	/**
	 * The working copy paths of directories that were modified in this
	 * revision in the root repository.
	 */
	private final Set<String> rootRepoModifiedDirectories = new HashSet<>();

	/**
	 * Creates a new entry for the given revision that is located in a specific repository.
	 *
	 * @param repositoryRoot the root of the repository that contains the information about the given revision.
	 */
	public SvnChangeEntry(long revision, String repositoryRoot, long timestamp, String author, String message) {
		this.revision = revision;
		this.repositoryRoot = repositoryRoot;
		this.timestamp = timestamp;
		this.author = author;
		this.message = message;
	}

	/**
	 * Returns the paths.
	 */
	public List<String> getPaths() {
		// The list is built fresh from the pairs, so adding to it does not change the entry; the
		// order is the order in which addChange was called.
		return affectedPaths.extractFirstList();
	}

	/**
	 * Gets the revision.
	 */
	public long getRevision() {
		return revision;
	}

	/**
	 * Gets the repository root.
	 */
	public String getRepositoryRoot() {
		return repositoryRoot;
	}

	/**
	 * Gets the timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Gets the commit message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the author.
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Gets the affected paths.
	 * 
	 * @return the paths affected by this changelist entry, as a
	 *         {@link PairList}, in which second item gives change type. does not
	 *         return null.
	 */
	public PairList<String, RepositoryChangeInfo> getAffectedPaths() {
		// Returns the live list, not a copy, so changes made by callers become part of this entry.
		return affectedPaths;
	}

	/**
	 * Adds one affected path.
	 * @param entryPath The local working copy path.
	 * @param changeType The type of change that happened to the path.
	 * @param originPath The original local path this entry may have been moved from or copied from. Can be
	 *                   null.
	 * @param originCommit The commit of the origin path. Can be null.
	 */
	public void addChange(String entryPath, ERepositoryChangeType changeType, @Nullable String originPath, @Nullable CommitDescriptor originCommit) {
		// A null origin path stays null instead of being converted, so plain additions and
		// modifications carry no origin.
		UniformPath parsedOriginPath = Optional.ofNullable(originPath).map(UniformPathCompatibilityUtil::convert).orElse(null);
		affectedPaths.add(
				entryPath,
				new RepositoryChangeInfo(parsedOriginPath, originCommit, changeType)
		);
	}

	/**
	 * Returns list of external definitions that have been cleared in this entry. Strings are
	 * local paths obtained from {@link com.melnevo.index.repository.svn.SvnExternalTarget#getLocalPath()}.
	 */
	public Set<String> getClearedExternalPaths() {
		return clearedExternalPaths;
	}

	/**
	 * Adds an external definition that has been cleared.
	 * 
	 * @param workingCopyPath the cleared path
	 */
	public void addClearedExternalPath(String workingCopyPath) {
		clearedExternalPaths.add(workingCopyPath);
	}

	/**
	 * Returns added external elements of this entry (e.g. if the value of an external was changed).
	 */
	public List<SvnExternalTarget> getAddedExternalTargets() {
		return addedExternalTargets;
	}

	/**
	 * Adds an external element to this entry. If the entry for this path was cleared
	 * before, the clearing will be removed and only the added element
	 * stored, so the element is not both added and cleared in the same revision.
	 */
	public void addAddedExternalTarget(SvnExternalTarget target) {
		// Removing the clearing first means a path that is cleared and then re-added in one
		// revision counts only as added; clearing after adding is not undone here.
		clearedExternalPaths.remove(target.getLocalPath());
		addedExternalTargets.add(target);
	}

	/**
	 * Returns the working copy paths of directories in the root repository that have been modified.
	 */
	public Set<String> getRootRepoModifiedDirectories() {
		return rootRepoModifiedDirectories;
	}

	/**
	 * Adds a path to the modified directories of the root repository.
	 * 
	 * @param wcPath working copy path of the directory
	 */
	public void addRootRepoModifiedDirectory(String wcPath) {
		rootRepoModifiedDirectories.add(wcPath);
	}

	/**
	 * Returns the revision number of this commit, including the composite
	 * information of the containing repository if any.
	 */
	public String getCompositeRevision() {
		// the single fake repo name means no composite revision is used
		if (SINGLE_REPOSITORY_ROOT_NAME.equals(repositoryRoot)) {
			// With the single fake root the composite form is just the number, for example 42,
			// which parseCompositeRevision reads back with the same fake root.
			return Long.toString(revision);
		}
		return createCompositeRevision(revision, repositoryRoot);
	}

	/**
	 * @see #getCompositeRevision()
	 */
	public static String createCompositeRevision(long revision, String repositoryRoot) {
		// For example revision 42 in root "ext" gives "42@ext".
		return revision + "@" + repositoryRoot;
	}

	/**
	 * @see #getCompositeRevision()
	 */
	public static Pair<Long, String> parseCompositeRevision(String compositeRevision) {
		// The limit of 2 splits only at the first "@", so a root that itself contains "@" is kept
		// whole in the second part.
		String[] parts = compositeRevision.split("@", 2);
		if (parts.length < 2) {
			// A string without "@" is a plain revision and maps back to the single fake root,
			// mirroring getCompositeRevision; a non-numeric revision part throws
			// NumberFormatException.
			return new Pair<>(Long.parseLong(parts[0]), SINGLE_REPOSITORY_ROOT_NAME);
		}

		return new Pair<>(Long.parseLong(parts[0]), parts[1]);
	}

	/**
	 * Adds the given branch name to the set of affected branches. The branchName should be the
	 * absolute branch name in the repository (i.e. "/branches/feature/dev").
	 * 
	 * @param branchName new branch name
	 */
	public void addBranchName(String branchName) {
		branchNames.add(branchName);
	}

	/**
	 * Returns a set of working copy paths corresponding to branches that have been changed in
	 * this commit.
	 */
	public Set<String> getBranchNames() {
		return branchNames;
	}

	@Override
	public int compareTo(SvnChangeEntry entry) {
		// Entries are ordered by revision only, so entries of different repository roots with the
		// same number compare as equal.
		return Long.compare(revision, entry.revision);
	}

	@Override
	public String toString() {
		return "SvnChangeEntry [revision=" + revision + ", timestamp=" + timestamp + ", repositoryRoot="
				+ repositoryRoot + ", author=" + author + ", message=" + message
				+ ", affectedPaths=" + affectedPaths + ", clearedExternalPaths=" + clearedExternalPaths
				+ ", addedExternalTargets=" + addedExternalTargets + "]";
	}
}

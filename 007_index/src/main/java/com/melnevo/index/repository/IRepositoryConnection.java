package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Provides access to an external repository in various ways.
 * <p>
 * One repository connection instance is passed to all processors. Thus, it is imperative that instances are
 * thread-safe.
 */
public interface IRepositoryConnection extends AutoCloseable {

	/**
	 * A timestamp value in a repository log entry that signals that the timestamp of a commit is invalid.
	 */
	long INVALID_TIMESTAMP = -1;

	/**
	 * Queries the repository and returns the main/default branch name
	 */
	String getDefaultBranchName() throws RepositoryException;

	/**
	 * Returns a human-readable description of the location of the repository.
	 */
	String getLocationDescription() throws RepositoryException;

	/**
	 * Insert all the change history into the supplied commit tree, i.e., from the given commit to the first commit in
	 * the given commit tree's branch.
	 *
	 * @return a {@link CommitTreeExpansionResult} including the set of ancestors, the branch's first commit and any
	 * commit with a link to another branch.
	 * @throws RepositoryException
	 * 		If anything goes wrong while interacting with external files.
	 * @throws RescheduleRequestedException
	 * 		If expanding the branch did not yet finish within the maximum runtime allowed to retrieve the mainline tree,
	 * 		but more time is still needed.
	 */
	CommitTreeExpansionResult expandCommitTree(ICommitTree commitTree) throws RepositoryException, RescheduleRequestedException;

	/**
	 * Get a change set consisting of added, changed and deleted files between the first and the second commit.
	 */
	@Nullable
	RepositoryChangeSet getChangeSet(CommitTreeRevision baseCommit, CommitTreeRevision successorCommit) throws RepositoryException;

	/**
	 * Crawl (i.e., traverse all files and folders) the repository at the specified commit.
	 *
	 * @return the list of files in the repository at the specified commit. Each file is uniquely identified by its
	 * <i>uniform</i> path.
	 */
	Set<String> crawl(CommitTreeRevision commit) throws RepositoryException;

	/**
	 * Returns a stream of the contents of the given files at the given commit.
	 *
	 * @param files
	 * 		the <i>uniform</i> paths (see {@code crawl}) of the files for which contents are requested.
	 * @return a stream of the contents of the input files.
	 */
	IStreamWithException<byte[], RepositoryException> getContent(List<String> files,
																 CommitTreeRevision commit) throws RepositoryException;

	/**
	 * Determines whether the given file uniform path identifies a file that should be included in the analysis or not.
	 */
	boolean isIncluded(String uniformPath);

	/**
	 * Determines whether the class or file identified by the specified uniform path is test-only code or not.
	 */
	boolean isTestCode(String uniformPath);

	/**
	 * Returns an identifier for this connection used in log messages.
	 * <p>
	 * This is not meant to be unique.
	 */
	String getConnectionIdentifier();

	/**
	 * Must be called if the repository is no longer needed, this may be used to clean up locks and files, etc.
	 */
	@Override
	void close() throws RepositoryException;

	/**
	 * Return the author and commit message of the specified commit.
	 *
	 * @param mergedRevisions
	 * 		List of revisions that are merged into this commit.
	 */
	Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
												   List<CommitTreeRevision> mergedRevisions) throws RepositoryException;

	/** Returns the E-Mail of the specified commit. */
	@Nullable
	String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> mergedRevisions) throws RepositoryException;

	/**
	 * Returns whether this repository should apply caching when getting content from the repository. Defaults to
	 * <code>false</code>.
	 */
	default boolean shouldCacheContent() {
		// Implementations opt in to content caching by overriding this.
		return false;
	}

	/**
	 * Returns an identifier under which the contents of the given revision can be cached. Defaults to the revision
	 * itself.
	 */
	default String getRevisionIdentifier(CommitTreeRevision revision) {
		// Cache keys default to the revision's string form, so two revisions with the same string
		// share cached content.
		return revision.toString();
	}

	/** Returns whether new branches should inherit the fork information. */
	boolean shouldInheritForkInformation();

	/** Returns how long to wait until we recheck for new commits after the last check. */
	int getPollingIntervalSeconds();

	/** Returns whether this repository is a code repository. */
	default boolean isCodeRepository() {
		// Only connections that are not code repositories need to override this.
		return true;
	}

	/** Returns whether this connection supports skipping. */
	boolean supportsSkipping();
}

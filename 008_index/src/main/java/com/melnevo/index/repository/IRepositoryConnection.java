package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An interface for a single VCS repository. This is used by the project
 * connector to connect to different VCS backends. Note that implementing
 * classes can require exclusive access to their target repository to ensure
 * consistency!
 */
public interface IRepositoryConnection extends AutoCloseable {

	/** Encodes an invalid timestamp */
	long INVALID_TIMESTAMP = -1L;

	/**
	 * Returns the name of the default branch of the repository.
	 */
	String getDefaultBranchName() throws RepositoryException;

	/**
	 * Returns a human-readable description about the location of the version
	 * control system. Typically this will return the URL or the path on file system
	 * that make up the connection. The output should not contain newlines and don't
	 * make any assumptions regarding the output format (e.g., don't split the
	 * string)!
	 */
	String getLocationDescription() throws RepositoryException;

	/**
	 * Returns an {@link CommitTreeExpansionResult} containing the mapping of each branch (leaf of the provided tree)
	 * to the set of {@link CommitTreeNode} that are scheduled to be added to the {@link CommitTree}
	 * (e.g. by retrieving information from the repository) and the new provided {@link CommitTree}.
	 * Also updates the update state if necessary.
	 *
	 * @param commitTree the commit tree to expand
	 * @return the new commit tree and the updates nodes
	 */
	CommitTreeExpansionResult expandCommitTree(IChangeRetrieverCommitTree commitTree) throws RepositoryException, RescheduleRequestedException;

	/**
	 * Returns a {@link RepositoryChangeSet} for the given revision, i.e. for the
	 * given commit.
	 */
	@Nullable
	RepositoryChangeSet getChangeSet(CommitTreeRevision previousRevision, CommitTreeRevision currentRevision) throws RepositoryException;

	/**
	 * Crawls the repository and returns a set of all (visible and hidden) file
	 * paths for the given revision.
	 */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Returns the contents of all give files, {@code null} in case a file does not
	 * exist.
	 */
	IStreamWithException<byte[], RepositoryException> getContent(List<String> paths,
																 CommitTreeRevision revision)
			throws RepositoryException;

	/**
	 * Returns whether the given node should be included into the Melnevo project.
	 * This handles files hidden by the {@link IHiddenElementConnector}, and files
	 * outside the white list.
	 */
	boolean isIncluded(String path);

	/**
	 * Returns true if the given Melnevo-unit is test code.
	 */
	boolean isTestCode(String path);

	/**
	 * Returns a {@code String} uniquely identifying this VCS connection. This
	 * identifier must never be changed (unless you know what you're doing, e.g. you
	 * are migrating between data storage implementations):
	 */
	String getConnectionIdentifier();

	/**
	 * If your implementation of {@link IRepositoryConnection} holds resources, you
	 * should release them here.
	 */
	@Override
	void close() throws RepositoryException;

	/**
	 * Returns the commit information for one commit, a revision of one node in the
	 * commit tree. If the {@code otherRevisions} contains other revisions, there might
	 * be additional logic for combining this information.
	 */
	CommitInformation getCommitInformation(CommitTreeRevision revision, List<CommitTreeRevision> otherRevisions) throws RepositoryException;

	/**
	 * Returns whether content should be fetched for commits or revisions and stored in the file based content store.
	 */
	default boolean shouldCacheContent() {
		// By default content is read from the repository on demand and not cached.
		return false;
	}

	/**
	 * Returns the revision identifier stored in the {@link CommitTree} for the given revision. The
	 * implementation has to ensure, that the identifier is unique for every {@link
	 * CommitTreeRevision}.
	 */
	default String getRevisionIdentifier(CommitTreeRevision revision) {
		// The default relies on the revision's string form being unique per revision, which the
		// contract requires of every implementation.
		return revision.toString();
	}

	/**
	 * Returns the point in time before which subsequent commit tree updates should not be applied to the repository,
	 * or an empty optional if no such limit is known.
	 */
	default Optional<Instant> getRequestedRetryAfter() {
		// An empty result means no rate limit was requested, so no rate limiting action is added
		// by the persister.
		return Optional.empty();
	}

	/**
	 * Determines whether the status of a {@link DefaultForkBranchTracker} should transmit by the {@link
	 * CommitTreeExpansionResult#withForkBranchTracker} for newly arising branches to their descendants.
	 */
	boolean shouldInheritForkInformation();

	/**
	 * Returns the polling interval that should be used with this connector.
	 */
	Duration getPollingInterval();

	/**
	 * Returns whether this repository is a code repository, and project statistics are supposed to be computed.
	 */
	default boolean isCodeRepository() {
		// Returning false excludes this repository from project statistics computation.
		return true;
	}

	/**
	 * Returns whether this repository can skip commits by providing the {@link #getCommitInformation} not for all
	 * commits in the {@link CommitTree}.
	 *
	 * Assumes the CommitTree is ordered by timestamps!
	 */
	boolean supportsSkipping();

	/**
	 * Checks, whether the given {@link UniformPath} will persist at the moment of timerange broadening points,
	 * i.e. merges of forking branches.
	 */
	default boolean fileExistsAfterForkMerge(UniformPath path, CommitTreeRevision revision, @NonNull EChangeEntryOrigin changeEntryOrigin, ERepositoryChangeType changeType) {
		// The default assumes every file survives fork merges; implementations override this when
		// their history can drop files at such merges.
		return true;
	}

	/**
	 * Returns true if the connector provides hidden elements through a hidden element connector.
	 * If the connector composes a Melnevo project, having a hidden element connector is required.
	 */
	boolean isHiddenElementConnector();

	/**
	 * Returns the String transformations used for branch names.
	 * <p>
	 * Transformations are relevant to the persister because the branch name needs stay consistent.
	 */
	StringTransformation getBranchTransformations();
}

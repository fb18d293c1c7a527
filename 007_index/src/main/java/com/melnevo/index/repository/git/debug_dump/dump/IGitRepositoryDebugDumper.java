package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Map;

/**
 * A Debug Dumper that is responsible for dumping the state of the git repository to disk. This is needed in case a
 * severe error occurs while indexing the commits in a git repository.
 */
public interface IGitRepositoryDebugDumper {

	/** Records the state of the given repository for the given {@link EGitRepositoryDumpState}. */
	void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository);

	/** Records the given map of commit names to branch names for the given {@link EGitRepositoryDumpState}. */
	void recordBranchNamesByCommitName(EGitRepositoryDumpState state, Map<String, String> branchNamesByCommitName);

	/** Records the given commit tree for the given {@link EGitRepositoryDumpState}. */
	void recordCommitTree(EGitRepositoryDumpState state, ICommitTree commitTree);

	/** Records the given initial default branch root revision for the given {@link EGitRepositoryDumpState}. */
	void recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState state, String initialDefaultBranchRootRevision);

	/** Records the given commit graph for the given {@link EGitRepositoryDumpState}. */
	void recordCommitGraph(EGitRepositoryDumpState state, Map<String, CommitGraphNode> nodesByName);

	/** Records the given {@link RepositoryNeedsRollbackException}. */
	void recordRollbackException(RepositoryNeedsRollbackException rollbackException);

	/**
	 * Writes the given recorded data to the file system, if the
	 * {@link EDebugDumpEvent#GIT_TRIGGERED_ROLLBACK} or {@link EDebugDumpEvent#USER_REQUESTED_GIT_DUMP} event was
	 * activated.
	 */
	void performDump();

}

/*
 * Implements every IGitRepositoryDebugDumper method with an empty body, so the connector can call
 * the record and dump methods unconditionally while nothing is kept or written. The factory
 * returns it when no project index exists, when the rollback dump event is disabled, or when
 * resolving the project fails.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Map;

/**
 * A debug dumper for the git repository that does nothing. This is used in case the
 * {@link EDebugDumpEvent#GIT_TRIGGERED_ROLLBACK} event is not activated.
 */
public final class NoOpGitRepositoryDebugDumper implements IGitRepositoryDebugDumper {

	@Override
	public void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository) {

	}

	@Override
	public void recordBranchNamesByCommitName(EGitRepositoryDumpState state,
											   Map<String, String> branchNamesByCommitName) {

	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState state, ICommitTree commitTree) {

	}

	@Override
	public void recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState state,
														String initialDefaultBranchRootRevision) {

	}

	@Override
	public void recordCommitGraph(EGitRepositoryDumpState state, Map<String, CommitGraphNode> nodesByName) {

	}

	@Override
	public void recordRollbackException(RepositoryNeedsRollbackException rollbackException) {

	}

	/**
	 * Nothing is written, even if a rollback exception was passed in earlier.
	 */
	@Override
	public void performDump() {

	}
}

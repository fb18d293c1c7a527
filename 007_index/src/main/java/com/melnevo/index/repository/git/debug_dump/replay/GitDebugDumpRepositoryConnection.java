package com.melnevo.index.repository.git.debug_dump.replay;

import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.nio.file.Path;
import java.util.Map;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Git repository connection that replays a debug dump. */
public class GitDebugDumpRepositoryConnection extends GitRepositoryConnection {

	/** Maps full commit-hash (without any branch-labels) to node. */
	private final Map<String, CommitGraphNode> nodesByName;

	/**
	 * Maps commit names to branch names as read from the pre-label dump; persisted to the info
	 * index and used by the labeler in place of the caller's map.
	 */
	private final Map<String, String> branchesByCommitName;
	/**
	 * Pre-label commit tree from the dump; it replaces whatever tree callers pass to labeling and
	 * expansion.
	 */
	private final ICommitTree commitTree;

	/**
	 * Creates a connection that loads all necessary repository data synchronously from the given dump
	 */
	public GitDebugDumpRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
											GitRepositoryConnectorParameterStep gitParameterStep, Path debugDumpPath,
											String userName, String password, @Nullable GitPrivateKeyOption privateKeyOption, ICancelable cancelable,
											boolean keepResurrectedBranchHistory) throws RepositoryException {
		super(connectorBaseParameterStep, gitParameterStep,
				new GitCredentials(userName, password, debugDumpPath.toUri(),
						privateKeyOption),
				cancelable, false, true);

		// All dump files are read here, so a missing or unreadable file fails construction through
		// CCSMAssert rather than a later call.
		this.nodesByName = GitRepositoryDebugDumpReader.readCommitGraph(debugDumpPath);
		this.branchesByCommitName = GitRepositoryDebugDumpReader.readBranchesByCommitName(debugDumpPath);
		try {
			GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();
			// Branch names must be persisted before labeling runs, since the labeler and later
			// steps read them from the index rather than from this field.
			gitInfoIndex.persistBranchNamesByCommitName(this.branchesByCommitName);
			gitInfoIndex
					.storeInitialDefaultBranchRootRevision(
							GitRepositoryDebugDumpReader.readInitialDefaultBranchRootRevision(debugDumpPath)
					);
		} catch (StorageException e) {
			// A storage failure is raised as an assertion failure, so the caller sees no checked
			// exception and no partially stored state is retried.
			CCSMAssert.fail("Could not persist branch names by commit name", e);
		}
		this.commitTree = GitRepositoryDebugDumpReader.readCommitTree(debugDumpPath, EGitRepositoryDumpState.PRE_LABEL);
		// Set after super() returns, so anything the superclass constructor does with this flag
		// sees its default value.
		this.keepResurrectedBranchHistory = keepResurrectedBranchHistory;
	}

	@Override
	public void doSynchronize() {
		// Do nothing. Everything was loaded in the constructor
	}

	/** Does nothing and returns the dumped commit graph. */
	@Override
	public Map<String, CommitGraphNode> buildCommitGraph() {
		// Every call returns the same node map, so changes made to nodes persist across calls.
		return this.nodesByName;
	}

	/** Does nothing */
	@Override
	protected void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName) {
		// Do nothing
	}

	/** Creates the labeler from the dumped branch names and commit tree instead of the given ones. */
	@Override
	protected @NonNull PathBuildingBranchLabeler createBranchLabeler(
			Map<String, String> branchNamesIgnored,
			ICommitTree commitTreeIgnored,
			Map<String, CommitGraphNode> nodesByName
	) {
		// The passed branch names and commit tree are replaced by the dumped ones so labeling
		// reproduces the dumped run; the nodes are still the caller's.
		return super.createBranchLabeler(branchesByCommitName, commitTree, nodesByName);
	}

	/** Expands the dumped {@link #getCommitTree()} instead of the given commit tree. */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTreeIgnored)
			throws RepositoryException {
		// Always expands the dumped pre-label tree, whatever tree is passed.
		return super.expandCommitTreeNodes(commitTree);
	}

	public ICommitTree getCommitTree() {
		return commitTree;
	}
}

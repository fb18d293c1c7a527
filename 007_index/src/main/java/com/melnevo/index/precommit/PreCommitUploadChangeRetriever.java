/*
 * Feeds pre-commit uploads into a synthetic commit tree and checks each upload before it is added.
 * The base execution runs while the per-project staging lock is held. For each commit, the upload
 * stored in the staging branching layer is read to find its recorded parent. If that parent lives
 * on another branch, it is passed to the tree as an injected parent. A
 * RepositoryNeedsRollbackException, keyed by the affected branch, is thrown when the injected
 * parent is unknown, when a branch with content gets a parentless commit, or when an earlier
 * commit already sits on a validated branch. The nested adjuster holds back nodes whose injected
 * parent is not yet known, together with their descendants.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.lang.SilentAutoClosable;

/** Change retriever for the incoming pre-commit uploads. */
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/**
	 * Shared with the nested adjuster, which logs storage failures through it instead of
	 * propagating them.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Per-request revision prefix for the (raw string) change entries. */
	/* package */ static final String REVISION_PREFIX = "Pre-Commit Upload: ";

	/** The identifier for the repository */
	public static final String REPOSITORY_IDENTIFIER = "precommit";

	/** Branching layer for the pre-commit uploads. */
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer preCommitUploadBranchingLayer;

	/** Synthetic commit tree for PreCommit uploads */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** The revision string for a PreCommit scheduling commit to the commit tree */
	/* package */ static String toRevisionString(CommitDescriptor commit) {
		// The persister builds change entries and repository log entries from this same string, so
		// revisions from both sides match: the prefix followed by the UI-formatted timestamp of
		// the commit.
		return REVISION_PREFIX + DateTimeUtils.getUiFormattedDateString(commit.getTimestamp());
	}

	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException, RescheduleRequestedException {
		// Try-with-resources keeps the project's staging lock for the whole base execution and
		// releases it on every exit, including thrown StorageException or
		// RescheduleRequestedException.
		try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(getLockProvider(),
				getProjectId())) {
			return super.executeAndReturnCommitResult();
		}
	}

	@Override
	protected ICommitTreeNode addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException, RepositoryNeedsRollbackException {
		// Reads the staged upload for this commit, so the staging store must already hold commit
		// info at this branch and timestamp.
		CommitDescriptor injectedParent = determineInjectedParent(commit);
		// A foreign-branch parent that the commit descriptor index does not know would leave the
		// injected link dangling, so the branch is reset instead of adding the node.
		if (injectedParent != null && commitDescriptorIndex.getCommit(injectedParent) == null) {
			throw new RepositoryNeedsRollbackException("The injected parent commit " + injectedParent
					+ " does not exist! Resetting pre-commits on branch " + commit.getBranchName(),
					Collections.singletonMap(commit.getBranchName(), 1L));
		}

		// Once a branch has a latest revision, every further commit on it must name parents, so
		// that later uploads chain onto earlier ones in the tree.
		Optional<String> latestOnBranch = commitTree.getLatestContainedRevisionForBranch(commit.getBranchName());
		if (latestOnBranch.isPresent() && parentRevisions.isEmpty()) {
			throw new RepositoryNeedsRollbackException("Added commit " + commit + " should reference latest revision "
					+ latestOnBranch.get() + " has no parents! Resetting pre-commits on branch "
					+ commit.getBranchName(), Collections.singletonMap(commit.getBranchName(), 1L));
		}
		// The injected parent is null when the recorded parent is on the same branch, in which
		// case only parentRevisions link the node.
		return commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions,
				CCSMAssert::fail, injectedParent);
	}

	/**
	 * Returns the upload's recorded parent only when it lies on a different branch than the
	 * commit, and null otherwise.
	 */
	private @Nullable CommitDescriptor determineInjectedParent(
			ParentedCommitDescriptor commit) throws StorageException {
		// Opening the store at the commit's own branch and timestamp reads the upload exactly as
		// staged for this commit.
		IStore storeForCommit = preCommitUploadBranchingLayer
				.openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		PreCommitUploadStagingIndex externalUploadIndex = new PreCommitUploadStagingIndex(storeForCommit);
		PreCommitUploadCommit commitInfo = externalUploadIndex.getCommitInfo();
		// Every commit reaching the tree is expected to have staged commit info; a null here fails
		// the assertion rather than returning a null parent.
		CCSMAssert.isNotNull(commitInfo, "commitInfo for " + commit + " was unexpectedly null");
		CommitDescriptor injectedParent = commitInfo.getParentCommit();
		// Example: an upload on branch P with parent on P returns null, while the same upload with
		// a parent on the default branch returns that parent as the injected one.
		if (injectedParent.getBranchName().equals(commit.getBranchName())) {
			// Injected parent points to parent on same branch, just set the parent naturally in the commit
			// tree, don't inject anything
			return null;
		}
		return injectedParent;
	}

	@Override
	protected void validateLatestContainedRevisionForBranch(Optional<String> latestContainedRevisionForBranch,
			ParentedCommitDescriptor commit) throws RepositoryNeedsRollbackException {
		if (PreCommitUtils.isPrecommit3BranchName(commit.getBranchName())) {
			// Pre-Commit 3 branches are not validated
			return;
		}
		if (!latestContainedRevisionForBranch.isPresent()) {
			// The branch does not exist yet, which is an expected state for a new precommit branch
			return;
		}
		// Revisions are compared as strings, so a commit with timestamp 500 on a branch whose
		// latest revision is "400" triggers a rollback, while a latest revision "500" passes.
		if (!latestContainedRevisionForBranch.get().equals(String.valueOf(commit.getTimestamp()))) {
			// A latest contained revision other than the current commit's timestamp means that an earlier commit
			// is already present on this branch.
			throw new RepositoryNeedsRollbackException(
					"Earlier commit (" + commit.getTimestamp() + ") present on this precommit branch, "
							+ "needs to be rolled back",
					Collections.singletonMap(commit.getBranchName(), 1L));
		}
	}

	@Override
	protected boolean isCodeUpload() {
		return true;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return preCommitUploadBranchingLayer;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// A fresh adjuster is built on each call, sharing the base class's timestamp adjustment
		// and commit descriptor indexes.
		return new AdjustAllCommitsForPreCommit(timestampAdjustmentIndex, commitDescriptorIndex);
	}

	/**
	 * A special {@link ICommitTreeNodeAdjuster} that delays the handling of commits whose injected parent is not in
	 * the {@link CommitDescriptorIndex}, as well as of all commits that descend from such delayed commits.
	 */
	private static class AdjustAllCommitsForPreCommit extends AdjustAllCommits {

		/**
		 * Used only to test whether an injected parent is already known.
		 */
		private final CommitDescriptorIndex commitDescriptorIndex;

		private AdjustAllCommitsForPreCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
				CommitDescriptorIndex commitDescriptorIndex) {
			super(timestampAdjustmentIndex);
			this.commitDescriptorIndex = commitDescriptorIndex;
		}

		@Override
		protected List<CommitTreeNode> filterNodesToAdjust(List<CommitTreeNode> nodesToAdjust) {
			// Nodes left out of the result are skipped for now; the class description calls this
			// delaying them.
			List<CommitTreeNode> result = new ArrayList<>();
			Set<CommitTreeRevision> blockedRevisions = new HashSet<>();
			// A single pass catches descendants only when every node's parents come before it in
			// nodesToAdjust. Example: A has an unknown injected parent and is blocked, its child B
			// is then blocked through A, and an unrelated C is kept.
			for (CommitTreeNode node : nodesToAdjust) {
				if (hasInjectedParentThatIsNotYetKnown(node) || node.getParentRevisions().stream()
						.anyMatch(blockedRevisions::contains)) {
					// The node's revision is recorded so that its children are blocked too.
					blockedRevisions.add(node.getRevision());
				} else {
					result.add(node);
				}
			}
			return result;
		}

		private boolean hasInjectedParentThatIsNotYetKnown(CommitTreeNode node) {
			try {
				CommitDescriptor injectedParent = node.getInjectedParent();
				// Nodes without an injected parent are never blocked by this check.
				return injectedParent != null && commitDescriptorIndex.getCommit(injectedParent) == null;
			} catch (StorageException e) {
				// A storage failure is treated like an unknown parent, so the node is held back
				// instead of being adjusted on uncertain data.
				LOGGER.error("Had storage exception while checking for branch existence!", e);
				return true;
			}
		}
	}
}

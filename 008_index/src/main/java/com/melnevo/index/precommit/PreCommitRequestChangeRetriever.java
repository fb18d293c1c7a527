package com.melnevo.index.precommit;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.committree.ICommitTreeNodeAdjuster;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Tracks pre-commit requests as commits on their own pre-commit branches and builds the separate
 * commit tree for them. A pre-commit branch is tied to one base commit; a changed base forces a
 * rollback of that branch.
 */
@NullMarked
public class PreCommitRequestChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String COMMIT_TREE_INDEX_NAME = "precommit-commit-tree";

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreCommitBaseCommitsIndex baseRevisionsIndex;

	@Override
	protected Collection<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		return activeRequestsIndex.getPreCommitCommits();
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected @Nullable ICommitTreeNode addNode(IChangeRetrieverCommitTree commitTree, CommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException, RepositoryNeedsRollbackException {
		// Only commits on pre-commit branches may reach this point; any other commit fails fast
		// with IllegalArgumentException.
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit), "Not on pre-commit branch: %s", commit);

		// A commit whose request is no longer active adds no node, so later steps never see it.
		PreCommitRequest request = activeRequestsIndex.getRequest(commit).orElse(null);
		if (request == null) {
			LOGGER.warn("No active pre-commit request found for {}. Skipping it.", commit);
			return null;
		}
		LOGGER.info("Processing pre-commit request for {}", commit);

		// The request timestamp bounds the pick: a base commit is accepted only if it is strictly
		// older than the request.
		CommitDescriptor baseCommit = pickBaseCommit(request.revisionHints(), commit.getTimestamp()).orElse(null);
		if (baseCommit == null) {
			LOGGER.warn("No eligible base commit found among revision hints {}. Discarding request.",
					request.revisionHints());
			// With no usable base, the request can never be placed in the tree, so it is dropped
			// instead of being retried.
			activeRequestsIndex.discardRequest(commit);
			return null;
		}

		String preCommitBranchName = commit.getBranchName();
		CommitDescriptor previousBaseCommit = baseRevisionsIndex.getBaseCommit(preCommitBranchName).orElse(null);
		// Both the remembered base and an existing node are needed to continue a branch. If either
		// is missing, the branch is started fresh below.
		boolean preCommitBranchHasNode = commitTree.getLatestContainedRevisionForBranch(preCommitBranchName).isPresent();
		if (previousBaseCommit != null && preCommitBranchHasNode) {
			if (baseCommit.equals(previousBaseCommit)) {
				LOGGER.info("Continuing the existing pre-commit branch {} off base commit {}", preCommitBranchName,
						baseCommit);
				// Same base as before, so the new node simply follows the existing branch, with no
				// base commit passed in.
				return commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
			}

			// the base commit has changed, so the pre-commit branch must be rolled back
			LOGGER.info("Rolling back pre-commit branch {}", preCommitBranchName);
			// The old base must be forgotten before the rollback. Then the retry after the
			// rollback finds no previous base and takes the fresh-start path with the new base.
			baseRevisionsIndex.forgetBaseCommit(preCommitBranchName);
			// The rollback exception below means the current request is processed again after the
			// branch is reset.
			activeRequestsIndex.rollForward(commit);
			// The map asks for the pre-commit branch to be rolled back by one commit.
			throw new RepositoryNeedsRollbackException(
					String.format("Changed base commit of pre-commit branch (%s -> %s).", previousBaseCommit,
							baseCommit),
					Map.of(preCommitBranchName, 1L));
		}

		LOGGER.info("Starting fresh pre-commit branch {} off base commit {}", preCommitBranchName, baseCommit);
		// The base is stored before the node is added, so the next request on this branch can
		// compare its base against it.
		baseRevisionsIndex.rememberBaseCommit(preCommitBranchName, baseCommit);
		return commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions, CCSMAssert::fail,
				baseCommit);
	}

	/**
	 * Picks the eligible base commit of the first revision hint that is known and strictly older than the pre-commit
	 * request. The order of the given hints decides which one is preferred.
	 * <p>
	 * Base revisions that are not eligible are skipped. Base commits that are not strictly older than the pre-commit
	 * request are skipped as well, as they usually indicate a wrong (skewed) client clock. If no known, older base
	 * revision is specified, we discard the request (see call sites).
	 */
	private Optional<CommitDescriptor> pickBaseCommit(List<String> revisionHints, long preCommitTimestamp)
			throws StorageException {
		// The first hint that passes both checks wins, so the order of the hints sets the
		// priority. An empty hint list yields empty.
		for (String revisionHint : revisionHints) {
			CommitDescriptor eligibleBaseCommit = eligibleBaseRevisionsIndex.isEligible(revisionHint).orElse(null);
			if (eligibleBaseCommit == null) {
				// revision is not known or not eligible, so try the next hint
				continue;
			}
			// Equal timestamps are rejected too, because the base has to come strictly before the
			// request.
			if (eligibleBaseCommit.getTimestamp() >= preCommitTimestamp) {
				LOGGER.warn(
						"Skipping eligible base commit {} ({}) as it is not older than the pre-commit request (@{}); this usually indicates a wrong or skewed client clock.",
						eligibleBaseCommit, revisionHint, preCommitTimestamp);
				continue;
			}
			// found a valid base revision, so pick it
			return Optional.of(eligibleBaseCommit);
		}
		return Optional.empty();
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}

/*
 * Feeds the commits of active pre-commit requests into the inherited change-retrieval flow and
 * decides how each one is attached to the pre-commit commit tree. addNode picks a base commit from
 * the request's revision hints, then compares it with the base remembered for that pre-commit
 * branch. If no base is remembered, a new branch starts off the picked base. If the base is the
 * same, the branch is extended. If it differs, the remembered base is forgotten, the requests
 * index is rolled forward and a rollback exception is thrown. A request with no eligible hint is
 * discarded and gets no node.
 */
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
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
/** Adds the commits of active pre-commit requests to the pre-commit commit tree. */
public class PreCommitRequestChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read-write because addNode rolls this index forward when it discards a request or changes a
	 * branch's base.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	/**
	 * Same named tree that PreCommitRequestPersister reads by the name "precommit-commit-tree", so
	 * nodes added here are what that step looks up.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex;

	/**
	 * Holds one base commit per pre-commit branch name: set when a branch starts and cleared
	 * before a rollback.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreCommitBaseCommitsIndex baseRevisionsIndex;

	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		return CollectionUtils.map(activeRequestsIndex.getPreCommitCommits(),
				commit -> new ParentedCommitDescriptor(commit));
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected boolean isCodeUpload() {
		return true;
	}

	@Override
	protected @Nullable ICommitTreeNode addNode(IChangeRetrieverCommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException, RepositoryNeedsRollbackException {
		CommitDescriptor preCommit = commit.getCommit();
		// Only commits on pre-commit branches are accepted; any other commit fails with
		// IllegalArgumentException.
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommit), "Not on pre-commit branch: %s",
				preCommit);
		PreCommitRequest request = activeRequestsIndex.getRequest(preCommit).orElse(null);
		if (request == null) {
			throw new IllegalStateException(); // cannot happen, control flow ensures this
		}

		LOGGER.info("Processing pre-commit request for {}", preCommit);

		// Hints are tried in list order and the first eligible one wins, so an empty or fully
		// ineligible list leads to the discard path below.
		CommitDescriptor baseCommit = pickBaseCommit(request.revisionHints()).orElse(null);
		if (baseCommit == null) {
			LOGGER.warn("No eligible base commit found for {}. Discard pre-commit analysis request", preCommit);
			// Returning null adds no node; rolling the requests index beyond this commit is what
			// discards the request.
			activeRequestsIndex.rollForwardBeyond(preCommit);
			return null;
		}

		String preCommitBranchName = preCommit.getBranchName();
		CommitDescriptor previousBaseCommit = baseRevisionsIndex.getBaseCommit(preCommitBranchName).orElse(null);
		if (previousBaseCommit == null) {
			LOGGER.info("Starting fresh pre-commit branch {} off base commit {}", preCommitBranchName, baseCommit);
			// Stored before the node is added, so later commits on this branch compare their
			// picked base against this one.
			baseRevisionsIndex.rememberBaseCommit(preCommitBranchName, baseCommit);
			// Unlike the continuing case, this overload also receives baseCommit, the commit the
			// fresh branch starts from.
			return commitTree.addNode(toCommitTreeRevision(preCommit), preCommit.getTimestamp(), parentRevisions,
					CCSMAssert::fail, baseCommit);
		}

		if (baseCommit.equals(previousBaseCommit)) {
			LOGGER.info("Continuing the existing pre-commit branch {} off base commit {}", preCommitBranchName,
					baseCommit);
			// Same base as before: the commit is appended with its parent revisions only.
			return commitTree.addNode(toCommitTreeRevision(preCommit), preCommit.getTimestamp(), parentRevisions);
		}

		LOGGER.info("Rolling back pre-commit branch {}", preCommitBranchName);
		// With the base forgotten, the next addNode for this branch finds none and takes the
		// fresh-branch path with whatever base it picks then.
		baseRevisionsIndex.forgetBaseCommit(preCommitBranchName);
		activeRequestsIndex.rollForward(preCommit);
		// The message names the old and new base, and the map keys the rollback to this one
		// pre-commit branch.
		throw new RepositoryNeedsRollbackException(String
				.format("Changed base commit of pre-commit branch (%s -> %s).", previousBaseCommit, baseCommit),
				Map.of(preCommitBranchName, 1L));
	}

	/** Returns the base commit to use by checking each revision hint in order, and picking the first eligible one. */
	private Optional<CommitDescriptor> pickBaseCommit(List<String> revisionHints) throws StorageException {
		for (String revisionHint : revisionHints) {
			Optional<CommitDescriptor> eligibleBaseCommit = eligibleBaseRevisionsIndex.isEligible(revisionHint);
			if (eligibleBaseCommit.isPresent()) {
				return eligibleBaseCommit;
			}
		}
		return Optional.empty();
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// Built on timestampAdjustmentIndex, which is inherited from the base class since it is
		// not declared here.
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}
}

/*
 * Abstract analysis step that holds the step parameters and index accesses shared by the Gerrit
 * triggers, plus helpers that subclasses call while processing changes. getVoteIncludeSupport
 * builds the vote filter from the include and exclude pattern lists on first use and caches it.
 * getAccountCredentials resolves the configured account identifier in the global external account
 * index. createReviewCommentEngine combines the comment parameters, a clustering strategy chosen
 * by the aggregation flag, and an original-path view for the same account identifier.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Common parameters and index accesses for the Gerrit triggers. */
public abstract class GerritTriggerBase extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * Read-only global index from which getAccountCredentials resolves the configured account.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	/** Whether yellow findings should be ignored for determining the merge request vote. */
	@StepParameter("ignore-yellow-findings-for-votes")
	protected boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Whether yellow findings should be ignored for line level comments. */
	@StepParameter("ignore-yellow-findings-for-comments")
	protected boolean isIgnoreYellowFindingsForCommentsEnabled;

	/**
	 * Together with the detailed line comment flag, this decides isVotingOrCommentingEnabled.
	 */
	@StepParameter("enable-voting")
	protected boolean isVotingEnabled;

	/**
	 * Whether detailed line comments are enabled.
	 */
	@StepParameter("detailed-line-comments")
	protected boolean isDetailedLineCommentsEnabled;

	/**
	 * Passed to IFindingClusterStrategy.create, so it selects how findings are grouped into review
	 * comments.
	 */
	@StepParameter("comment-aggregation")
	private boolean isCommentAggregationEnabled;

	/**
	 * Label of the review.
	 */
	@StepParameter("review")
	protected String reviewLabel;

	@StepParameter(value = "authentication-mode", optional = true)
	protected String restClientAuthenticationModeName;

	/**
	 * One value serves two purposes: it is the lookup key for credentials and the key of the
	 * original path index view given to the comment engine.
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected RepositoryOriginalPathIndex originalPathIndex;

	/**
	 * This is the only index here opened for writing.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected VotingRecordIndex votingRecordIndex;

	/**
	 * Index parameters, using the step's parallel task executor.
	 */
	@StepParameterObject
	protected GerritIndexParameters indexes = new GerritIndexParameters(
			() -> getParallelTaskExecutor());

	@StepParameterObject
	protected ReviewCommentEngineParameters reviewCommentTriggerParameters = new ReviewCommentEngineParameters();

	/** Lazily created include/exclude filter for the vote computation. */
	private IncludeExcludeAntPatternSupport voteIncludeSupport;

	/** @see #voteIncludeSupport */
	@StepParameter(value = "vote-includes", optional = true)
	private final List<String> voteIncludePatterns = new ArrayList<>();

	/** @see #voteIncludeSupport */
	@StepParameter(value = "vote-excludes", optional = true)
	private final List<String> voteExcludePatterns = new ArrayList<>();

	/** Get include support for vote computation. */
	protected IncludeExcludeAntPatternSupport getVoteIncludeSupport() {
		// The filter is built on the first call and then reused, so pattern list changes made
		// after that call have no effect.
		if (voteIncludeSupport == null) {
			voteIncludeSupport = new IncludeExcludeAntPatternSupport(false, voteIncludePatterns,
					voteExcludePatterns);
		}
		return voteIncludeSupport;
	}

	protected ExternalAccount getAccountCredentials() throws StorageException {
		ExternalAccount credentials = externalAccountIndex.getExternalAccount(accountIdentifier);
		// A missing account is turned into a StorageException, so callers never receive null
		// credentials.
		if (credentials == null) {
			throw new StorageException("Account doesn't exist: " + accountIdentifier);
		}
		return credentials;
	}

	protected ReviewCommentEngine createReviewCommentEngine(CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		// The strategy depends on both the aggregation flag and the shared comment parameters, and
		// both are also handed to the engine.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				isCommentAggregationEnabled,
				reviewCommentTriggerParameters
		);
		// The path view is scoped to the account identifier, so the engine sees only that
		// account's original path data.
		return ReviewCommentEngine.create(
				reviewCommentTriggerParameters,
				findingClusterStrategy,
				originalPathIndex.createView(accountIdentifier),
				commentedCommit,
				linkProvider
		);
	}

	/**
	 * Only these two flags count; the yellow finding flags change how votes and comments are
	 * computed, not whether they happen.
	 */
	protected boolean isVotingOrCommentingEnabled() {
		return isVotingEnabled || isDetailedLineCommentsEnabled;
	}
}

package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for both local and Melnevo analysis steps analyzing Gerrit merge requests. */
public abstract class GerritTriggerBase extends ChangeProcessorAnalysisStep {

    /** The index with all branch analysis states. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    protected BranchAnalysisStateIndex branchAnalysisStateIndex;

    /** The index containing external account credentials. */
    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    private ExternalCredentialsIndex externalCredentialsIndex;

    /** See description in metadata XML. */
    @StepParameter("ignore-yellow-findings-for-votes")
    protected boolean isIgnoreYellowFindingsForVotesEnabled;

    /** See description in metadata XML. */
    @StepParameter("ignore-yellow-findings-for-comments")
    protected boolean isIgnoreYellowFindingsForCommentsEnabled;

    @StepParameter("enable-voting")
    protected boolean isVotingEnabled;

    @StepParameter("detailed-line-comments")
    protected boolean isDetailedLineCommentsEnabled;

    @StepParameter("comment-aggregation")
    private boolean isCommentAggregationEnabled;

    /** The Gerrit label and its possible votes. */
    @StepParameter("review")
    protected String reviewLabel;

    /**
     * The string representation of the {@link com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode} the request should
     * make use of.
     */
    @StepParameter(value = "authentication-mode", optional = true)
    protected String restClientAuthenticationModeName;

    /** The identifier of the account to vote as and to tag comments with. */
    @StepParameter("account-identifier")
    private String accountIdentifier;

    /** The index for mapping internal to original file paths before the file was renamed. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    protected RepositoryOriginalPathIndex originalPathIndex;

    /** The index containing previous votes for merge requests and their reviews. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected VotingRecordIndex votingRecordIndex;

    /**
     * The index parameters receive the parallel task executor lazily through a method reference.
     */
    @StepParameterObject
    protected GerritIndexParameters indexes = new GerritIndexParameters(this::getParallelTaskExecutor);

    @StepParameterObject
    protected ReviewCommentEngineParameters reviewCommentTriggerParameters = new ReviewCommentEngineParameters();

    /** Allows to filter the list of findings for which votes are cast. */
    private IncludeExcludeAntPatternSupport voteIncludeSupport;

    /** The patterns for findings to include when voting on a review result. */
    @StepParameter(value = "vote-includes", optional = true)
    private final List<String> voteIncludePatterns = new ArrayList<>();

    /** The patterns for findings to exclude when voting on a review result. */
    @StepParameter(value = "vote-excludes", optional = true)
    private final List<String> voteExcludePatterns = new ArrayList<>();

    /**
     * The pattern support is built lazily on first use so that the injected include and exclude
     * lists are already populated.
     */
    protected IncludeExcludeAntPatternSupport getVoteIncludeSupport() {
        if (voteIncludeSupport == null) {
            voteIncludeSupport = new IncludeExcludeAntPatternSupport(false, voteIncludePatterns, voteExcludePatterns);
        }

        return voteIncludeSupport;
    }

    /**
     * Fails with a storage exception naming the identifier when no credentials are stored for the
     * configured account.
     */
    protected ExternalCredentials getAccountCredentials() throws StorageException {
        return AccountBasedRepositoryConnectorBase.getExternalCredentials(accountIdentifier, externalCredentialsIndex)
                .orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
    }

    /**
     * The cluster strategy depends on whether comment aggregation is enabled; original paths are
     * resolved through a view for the configured account.
     */
    protected ReviewCommentEngine createReviewCommentEngine(
            CommitDescriptor commentedCommit,
            MelnevoCommitLinkProvider linkProvider
    ) {
        IFindingClusterStrategy findingClusterStrategy =
                IFindingClusterStrategy.create(isCommentAggregationEnabled, reviewCommentTriggerParameters);

        return ReviewCommentEngine.create(
                reviewCommentTriggerParameters,
                findingClusterStrategy,
                originalPathIndex.createView(accountIdentifier),
                commentedCommit,
                linkProvider
        );
    }

    /**
     * Comment aggregation alone does not count; only voting or detailed line comments enable this.
     */
    protected boolean isVotingOrCommentingEnabled() {
        return isVotingEnabled || isDetailedLineCommentsEnabled;
    }
}

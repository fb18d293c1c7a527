/*
 * Annotation trigger for artificial merge requests. It builds its own provider directly from the
 * connector's stored option strings rather than from a loaded descriptor. Every step that would
 * write to a platform is a no-op, and findings votes report VOTING_DISABLED, so analysis results
 * are computed but nothing is posted. Inline comments are the only declared annotation mechanism,
 * yet addInlineComments does nothing.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

public class ArtificialMergeRequestVotingTrigger
		extends MergeRequestAnnotationTriggerBase<MergeRequest, MergeRequestBuildJob> {

	@Override
	protected MergeRequestProvider<MergeRequest,MergeRequestBuildJob> createMergeRequestProvider(SchedulingParameters schedulingParameters) throws StorageException {
		// Only the credentials' uri is used, as the base of the repository URI built below.
		ExternalAccount credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(), indexLayer.openGlobalStorageSystem());
		String repositoryPath = schedulingParameters.connector().getOptionValue("Repository Path");
		// Each option line is split on the literal "->", with Pattern.quote keeping it out of
		// regex syntax, and both sides are trimmed. For example, "feature/x -> main" becomes the
		// pair (feature/x, main); text after a second arrow is ignored.
		PairList<String, String> branchNames = CollectionOptionDescriptorBase.parseStringToListOfStrings(
						schedulingParameters.connector().getOptionValue(ArtificialMergeRequestRepositoryConnectorDescriptor.BRANCHES_FOR_MERGE_REQUESTS_OPTION)).stream()
				.map(stringEntry -> {
					String[] branches = stringEntry.split(Pattern.quote("->"));
					return Pair.createPair(branches[0].trim(), branches[1].trim());
				})
				.collect(PairList.toPairList());
		// Job names are trimmed so surrounding spaces in the multiline option do not affect
		// matching.
		List<String> buildJobs = CollectionOptionDescriptorBase
                .parseStringToListOfStrings(schedulingParameters.connector().getOptionValue(ArtificialMergeRequestRepositoryConnectorDescriptor.BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION)).stream()
                .map(String::trim)
                .toList();
		try {
			// The repository URI is the credentials' URI joined to the repository path with a
			// slash, for example base "file:/repos" and path "demo" give "file:/repos/demo".
			return new ArtificialMergeRequestProvider(repositoryPath, credentials.uri + "/" + repositoryPath, branchNames, buildJobs, VotingConnectorUtils.getBuildIncludeExcludePatterns(schedulingParameters
					.connector()));
		} catch (URISyntaxException | RepositoryException | IOException e) {
			// Provider construction failures are rethrown as StorageException, the only checked
			// exception this method declares.
			throw new StorageException(e);
		}
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(ConnectorConfiguration connector) {
		// Inline comments are the only mechanism, but addInlineComments below does nothing, so no
		// comment is ever written.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
													SchedulingParameters schedulingParams,
													MergeRequestAnnotationInput input) {
			// No vote is cast, so this trigger never records an approval or rejection.
			return VotingRecord.EVotingState.VOTING_DISABLED;
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException, StorageException, ExecutionCanceledException {
		// Nothing to do for artificial merge requests
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
		// Nothing to do for artificial merge requests
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
		// Nothing to do for artificial merge requests
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, String badgeAsMarkdown) {
		// Nothing to do for artificial merge requests
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism) {
		// Nothing to do for artificial merge requests
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId, String commentContent) {
		// Nothing to do for artificial merge requests
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage, String commentLimitWarningFormat) {
		// Nothing to do for artificial merge requests
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Matches the connector type the descriptor passes to its base class.
		return ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST;
	}
}

/*
 * Supplies the annotation step for the artificial connector. It builds a provider from the
 * connector's stored options and otherwise turns the comment, badge and description actions into
 * no-ops. The provider's repository location is the credentials' URI joined with the repository
 * name, and its branch pairs are parsed from the option text. Findings voting reports as disabled.
 * Inline comments are declared as the annotation mechanism, but adding them does nothing.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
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

/**
 * Merge request annotation trigger for the Artificial Merge Request connector. The annotating methods do nothing for
 * this connector.
 */
public class ArtificialMergeRequestVotingTrigger
		extends MergeRequestAnnotationTriggerBase<MergeRequest, MergeRequestBuildJob> {

	@Override
	protected MergeRequestProvider<MergeRequest, MergeRequestBuildJob> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// Here the credentials supply only the base URI, which is joined with the repository name
		// below.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());
		String repositoryName = schedulingParameters.connector()
				.getOptionValue("Repository name");
		// The stored option is plain text, so it is parsed back into a list of strings, and each
		// string is then turned into a branch pair.
		PairList<String, String> branchNames = CollectionOptionDescriptorBase
				.parseStringToListOfStrings(schedulingParameters.connector()
						.getOptionValue(
								ArtificialMergeRequestRepositoryConnectorDescriptor.BRANCHES_FOR_MERGE_REQUESTS_OPTION))
				.stream()
				.map((stringEntry) -> {
					// Each entry must contain "->". The text before the first "->" becomes the
					// source branch and the text after it the target branch, both trimmed, so
					// "feature/a -> main" gives (feature/a, main). Any further "->" segments are
					// ignored.
					String[] branches = stringEntry.split(Pattern.quote("->"));
					return Pair.<String, String>createPair(branches[0].trim(), branches[1].trim());
				})
				.collect(PairList.toPairList());
		try {
			// With a credentials URI of file:/repos and the repository name demo, the provider
			// opens file:/repos/demo, which must be an existing local repository.
			return new ArtificialMergeRequestProvider(repositoryName, credentials.uri + "/" + repositoryName, branchNames);
		} catch (URISyntaxException | RepositoryException | IOException e) {
			// Failures to parse the URI or open the repository are reported as a StorageException.
			throw new StorageException(e);
		}
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		// Methods managing inline findings comments not supported by this connector
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException, ExecutionCanceledException {
		// Methods managing inline test gap comments not supported by this connector
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		// Methods managing test gap summary comments not supported by this connector
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams,
			long pullRequestId, String comment) {
		// Methods managing test gap summary comments not supported by this connector
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput mergeRequestAnnotationInput, String warningExceeded,
			String description) {
		// Methods managing description of merge requests not supported by this connector
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Only inline comments are declared, and addInlineComments does nothing for this
		// connector.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput mergeRequestAnnotationInput, List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism) {
		// Methods managing inline comments not supported by this connector
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters connectorRuns,
			MergeRequestAnnotationInput mergeRequestAnnotationInput, String badgeAsMarkdown) {
		// Methods managing badges not supported by this connector
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput mergeRequestAnnotationInput) {
		// Reports findings voting as disabled instead of casting a vote.
		return VotingRecord.EVotingState.VOTING_DISABLED;
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Ties this trigger to the same connector type the descriptor registers.
		return ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST;
	}
}

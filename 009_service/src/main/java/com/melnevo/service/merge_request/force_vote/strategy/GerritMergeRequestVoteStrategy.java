/*
 * Re-votes on Gerrit changes: it queries Gerrit over REST for the open changes of the connector's
 * project and keeps those whose change number is among the given merge request ids. For each kept
 * change it maps the first listed revision to a processed commit, checks that the commit sits on a
 * Gerrit branch, finds that branch's last real commit and schedules an external
 * GerritAnalysisResultUploadTrigger job on it. Missing credentials only log and return, an
 * unparsable start revision gives a 400, and a failed REST query gives a 502. Per-change problems
 * are logged and that change is skipped.
 */
package com.melnevo.service.merge_request.force_vote.strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.gerrit.GerritAnalysisResultUploadTrigger;
import com.melnevo.index.repository.git.gerrit.GerritAnalysisResultUploader;
import com.melnevo.index.repository.git.gerrit.GerritRestClient;
import com.melnevo.index.repository.git.gerrit.GerritUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class GerritMergeRequestVoteStrategy implements IMergeRequestForceVoteStrategy {

	private final InternalProjectId projectId;
	private final CommitDescriptorIndex commitDescriptorIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final RepositoryRevisionIndex repositoryRevisionIndex;
	private final IndexLayer indexLayer;
	private final Logger logger;

	public GerritMergeRequestVoteStrategy(
			InternalProjectId projectId,
			CommitDescriptorIndex commitDescriptorIndex,
			RepositoryLogIndex repositoryLogIndex,
			RepositoryRevisionIndex repositoryRevisionIndex,
			IndexLayer indexLayer,
			Logger logger
	) {
		this.projectId = projectId;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.repositoryRevisionIndex = repositoryRevisionIndex;
		this.indexLayer = indexLayer;
		this.logger = logger;
	}

	@Override
	public void forceVoteOnMergeRequests(
			List<MergeRequest> mergeRequests,
			ConnectorConfiguration connectorConfiguration
	) throws StorageException {
		// Matching is by number: a merge request with id 1234 selects the Gerrit change whose
		// number is 1234, and ids without an open change are dropped without a log line.
		Set<Long> ids = CollectionUtils.mapToSet(mergeRequests, mergeRequest -> mergeRequest.getId());
		revoteOnGerritVotingConnector(connectorConfiguration, changeInfo -> ids.contains(changeInfo.getNumber()));
	}

	/**
	 * Re-votes on the open changes of the given Gerrit connector that match the filter.
	 */
	private void revoteOnGerritVotingConnector(ConnectorConfiguration gerritConnector,
											   Predicate<ChangeInfo> changeFilter)
			throws StorageException, BadRequestException {
		// Credentials come from the connector through the index layer; without them no REST client
		// can be built.
		Optional<ExternalCredentials> externalAccountOption = GerritAnalysisResultUploadTrigger.getGerritAccountCredentials(
				gerritConnector, indexLayer);

		// Logs and returns rather than throwing, so the caller still sees success.
		if (externalAccountOption.isEmpty()) {
			String errorMessage = "Could not found account credentials used in connector: " + gerritConnector + ". Skipping.";
			logger.error(errorMessage);
			return;
		}

		ExternalCredentials externalAccount = externalAccountOption.get();
		// All open changes after the start date are fetched and then filtered locally by the
		// predicate.
		List<ChangeInfo> openChanges = retrieveOpenChanges(gerritConnector,
				createGerritRestClient(gerritConnector, externalAccount));
		List<ChangeInfo> openChangesToVoteOn = CollectionUtils.filter(openChanges, changeFilter);
		revoteOpenChanges(openChangesToVoteOn);
	}

	private static GerritRestClient createGerritRestClient(ConnectorConfiguration gerritConnector,
														   ExternalCredentials externalAccount) {
		// Builds the client from the stored account's URI, user and password, with the upload
		// timeout and the authentication mode configured on the connector.
		return new GerritRestClient(externalAccount.uri, externalAccount.username, externalAccount.password,
				Collections.emptyList(), GerritAnalysisResultUploader.UPLOAD_TIMEOUT,
				GerritAnalysisResultUploadTrigger.getRestClientAuthenticationMode(gerritConnector));
	}

	private static List<ChangeInfo> retrieveOpenChanges(ConnectorConfiguration gerritConnector,
														GerritRestClient client)
			throws BadRequestException {
		// The "Start revision" option must parse as a date; it is the lower bound of the
		// open-change query.
		String startRevision = gerritConnector.getOptionValue("Start revision");
		Optional<ZonedDateTime> startDate = ConnectorUtils.parseDate(startRevision);

		if (startDate.isEmpty()) {
			throw new BadRequestException(
					"Connector " + gerritConnector.getIdentifier() + " has a startRevision that cannot be parsed to date: " + startRevision);
		}

		try {
			return client.getOpenChangesAfter(gerritConnector.getOptionValue("Project Name"),
					startDate.get());
		} catch (ServiceCallException e) {
			// A failing Gerrit call is surfaced as 502 Bad Gateway with the cause attached.
			throw new ServerErrorException(
					"Could not query open changes for connector " + gerritConnector.getIdentifier(), Response.Status.BAD_GATEWAY,
					e);
		}
	}

	private void revoteOpenChanges(List<ChangeInfo> openChanges)
			throws StorageException {
		for (ChangeInfo changeInfo : openChanges) {
			// Changes without revisions have nothing to map to a commit and are skipped.
			if (changeInfo.getRevisions().isEmpty()) {
				continue;
			}

			// Only the first entry the revisions map yields is used; the other revisions of the
			// change are not checked.
			Map.Entry<String, RevisionInfo> revEntry = changeInfo.getRevisions().entrySet().iterator().next();
			// The revision key is resolved to the first processed commit with that revision in the
			// index; unknown revisions give null.
			CommitDescriptor commit = repositoryRevisionIndex.getFirstProcessedCommit(revEntry.getKey()).orElse(null);

			if (commit == null || !GerritUtils.isGerritBranch(commit.getBranchName())) {
				logger.atWarn()
						.log("Found open change whose most recent commit is not a Gerrit branch in Melnevo: {}. Skipping...",
								revEntry.getKey());
				continue;
			}

			// Starting from the branch's commits, the last real commit is located with help of the
			// repository log, then wrapped as a plain scheduling commit.
			Optional<ISchedulingCommit> schedulingCommit = GerritUtils.getLastRealCommitOnBranch(
							commitDescriptorIndex.getCommitsForBranch(commit.getBranchName()), repositoryLogIndex)
					.map(ParentedCommitDescriptor::getCommit)
					.map(ISchedulingCommit.PlainCommit::new);

			if (schedulingCommit.isEmpty()) {
				logger.atError().log("Could not find viable commit on branch of: {}", commit);
				continue;
			}

			// Each accepted change schedules one external job whose reason text marks it as a
			// user-forced re-vote.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, new JobDescriptor(projectId,
					indexLayer.resolveToPrimaryPublicProjectId(projectId), GerritAnalysisResultUploadTrigger.class,
					schedulingCommit.get().commit(), "Forced re-vote by user."));
		}
	}
}

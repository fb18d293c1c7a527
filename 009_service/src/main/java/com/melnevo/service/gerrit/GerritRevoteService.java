/*
 * Exposes a POST endpoint that makes Gerrit votes be sent again for a project's open changes.
 * revoteOnProject walks the project's Gerrit connectors and skips any connector with no
 * integration enabled. For each remaining connector, revoteChangesVisibleToConnector resolves the
 * account credentials, opens the commit-descriptor, log and revision indexes, and builds a REST
 * client. retrieveOpenChanges then fetches the open changes newer than the connector's start date.
 * revoteOpenChanges maps each change to a processed commit on a Gerrit branch and schedules a
 * result-upload job for it. The returned strings mix one entry per scheduled change with skip
 * messages for whole connectors.
 */
package com.melnevo.service.gerrit;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.gerrit.GerritAnalysisResultUploadTrigger;
import com.melnevo.index.repository.git.gerrit.GerritFindingBlacklistTrigger;
import com.melnevo.index.repository.git.gerrit.GerritRestClient;
import com.melnevo.index.repository.git.gerrit.GerritUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for revoting on Gerrit tasks.
 */
@Path("api/projects/{project}/revote/gerrit")
public class GerritRevoteService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Revotes on all open Gerrit issues in the current project. Useful to update findings URLs.
	 */
	@POST
	@Operation(summary = "Revote on open Gerrit issues", description = "Revotes on all open Gerrit issues in the " +
			"project. This can be used in case URLs have changed, e.g., in case findings IDs have changed due to " +
			"a breaking change. Returns the list of changes voted on.", responses = {
			@ApiResponse(responseCode = "400", description = "No Gerrit connector is configured for the project or " +
					"the configured start revision is an invalid date"),
			@ApiResponse(responseCode = "502", description = "Retrieving open changes from Gerrit failed") }, tags = {
			"Debugging", "Findings", "Voting Connectors" })
	@RequiresProjectPermission(EProjectPermission.DELETE)
	public List<String> revoteOnProject() throws StorageException {
		// Filled in connector order with one line per scheduled change, plus one message for each
		// connector that is skipped as a whole.
		List<String> votedChanges = new ArrayList<>();
		// Connector configurations are read from the project's meta index, and an empty result is
		// answered with 400 as documented.
		List<ConnectorConfiguration> gerritConnectors = GerritFindingBlacklistTrigger
				.getGerritConnectors(openProjectIndex(MetaIndex.class, null));
		if (gerritConnectors.isEmpty()) {
			throw new BadRequestException("No Gerrit connector configured for project " + serviceInfo.getPrimaryPublicId());
		}

		for (ConnectorConfiguration connectorConfiguration : gerritConnectors) {
			// A connector without any enabled integration is reported in the result instead of
			// failing the request, so the other connectors are still revoted.
			if (!CcpIntegrationFeatureEnablements
					.isAnyIntegrationEnabled(connectorConfiguration)) {
				votedChanges.add(
						"Voting disabled for Gerrit Connector '" + connectorConfiguration.getIdentifier() + "'. Skipping.");
				continue;
			}
			// A bad start date (400) or a failed Gerrit query (502) thrown here ends the whole
			// request. Results collected for earlier connectors are dropped, although jobs already
			// scheduled for them stay scheduled.
			votedChanges.addAll(revoteChangesVisibleToConnector(connectorConfiguration));
		}

		return votedChanges;
	}

	private List<String> revoteChangesVisibleToConnector(ConnectorConfiguration gerritConnector) throws StorageException, BadRequestException {
			// Missing credentials are handled like a disabled connector: the problem is logged and
			// returned as the only entry for this connector, and nothing is thrown.
			Optional<ExternalCredentials> accountCredentialsOption = GerritAnalysisResultUploadTrigger
					.getGerritAccountCredentials(gerritConnector, serviceInfo.getIndexLayer());
			if (accountCredentialsOption.isEmpty()) {
				String errorMessage = "Could not found account credentials used in connector: " + gerritConnector + ". Skipping.";
				LOGGER.error(errorMessage);
				return Collections.singletonList(errorMessage);
			}
			ExternalCredentials externalCredentials = accountCredentialsOption.get();
			// All three indexes are only handed on to revoteOpenChanges. The revision index maps a
			// Gerrit revision to a processed commit, and the other two are used to pick the commit
			// of that commit's branch to schedule.
			CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
			RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
			RepositoryRevisionIndex revIndex = openProjectIndex(RepositoryRevisionIndex.class, null);
			// If the query throws, no job is scheduled for this connector, because the query runs
			// before any scheduling.
			List<ChangeInfo> openChanges = retrieveOpenChanges(gerritConnector,
					createGerritRestClient(gerritConnector, externalCredentials));
			return revoteOpenChanges(commitDescriptorIndex, repositoryLogIndex, revIndex, openChanges);
	}

	private List<String> revoteOpenChanges(CommitDescriptorIndex commitDescriptorIndex,
										   RepositoryLogIndex repositoryLogIndex, RepositoryRevisionIndex revIndex,
										   List<ChangeInfo> openChanges) throws StorageException {
		List<String> votedIssues = new ArrayList<>();
		for (ChangeInfo changeInfo : openChanges) {
			if (changeInfo.getRevisions().isEmpty()) {
				// we have no commit to schedule if there is no revision
				continue;
			}

			// we can look up a commit with any revision
			Map.Entry<String, RevisionInfo> revEntry = changeInfo.getRevisions().entrySet().iterator().next();
			// Only commits Melnevo has already processed are found here; unprocessed or
			// non-Gerrit-branch commits are logged and skipped, not reported to the caller.
			Optional<CommitDescriptor> commit = revIndex.getFirstProcessedCommit(revEntry.getKey());

			// The check guards the get() calls that follow; commit.get() is safe below only
			// because an empty Optional leads to continue here.
			if (commit.isEmpty() || !GerritUtils.isGerritBranch(commit.get().getBranchName())) {
				LOGGER.warn("Found open change whose most recent commit is not a Gerrit branch in Melnevo: "
						+ revEntry.getKey() + ". Skipping...");
				continue;
			}

			String branchName = commit.get().getBranchName();
			// The job is not scheduled for the looked-up revision itself. It uses the last real
			// commit of that revision's whole branch, chosen from the branch's commit list with
			// help of the repository log.
			Optional<ParentedCommitDescriptor> schedulingCommit =
					GerritUtils.getLastRealCommitOnBranch(commitDescriptorIndex.getCommitsForBranch(branchName), repositoryLogIndex);
			// An empty result is logged as an error but, like the skips above, leaves no entry in
			// the returned list.
			if (schedulingCommit.isEmpty()) {
				LOGGER.error("Could not find viable commit on branch of: " + branchName);
				continue;
			}
			// The job runs the result-upload trigger with this project's internal and public ids
			// on the chosen branch commit, with a fixed reason text.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), new JobDescriptor(
					serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(), GerritAnalysisResultUploadTrigger.class,
					schedulingCommit.get(), "Forced revote by user."));
			// For example, branch b, revision key abc and patchset number 3 give "b:abc - Patchset
			// 3"; the key is the same map key used for the commit lookup above.
			votedIssues.add(branchName + ":" + revEntry.getKey() + " - Patchset " + revEntry.getValue().getNumber());
		}
		return votedIssues;
	}

	/**
	 * Built from the connector's stored URI, username and password, an empty list, the fixed value
	 * 360, and the authentication mode that the upload trigger derives from the connector.
	 */
	private static GerritRestClient createGerritRestClient(ConnectorConfiguration gerritConnector,
			ExternalCredentials externalCredentials) {
		return new GerritRestClient(externalCredentials.uri, externalCredentials.username, externalCredentials.password,
				Collections.emptyList(), 360,
				GerritAnalysisResultUploadTrigger.getRestClientAuthenticationMode(gerritConnector));
	}

	private static List<ChangeInfo> retrieveOpenChanges(ConnectorConfiguration gerritConnector,
			GerritRestClient client) throws BadRequestException {
		// The "Start revision" option must parse as a date; the query below only fetches changes
		// after that instant, converted to epoch seconds.
		String startRevision = gerritConnector.getOptionValue("Start revision");
		Optional<ZonedDateTime> startDate = ConnectorUtils.parseDate(startRevision);
		// An unparsable start date is a configuration problem, so it is answered with 400 and no
		// call is made to Gerrit.
		if (startDate.isEmpty()) {
			throw new BadRequestException(
					"Connector " + gerritConnector.getIdentifier() + " has a startRevision that cannot be parsed to date: " + startRevision);
		}
		try {
			// The Gerrit project to query is taken from the connector's "Project Name" option.
			return client.getOpenChangesAfter(
					gerritConnector.getOptionValue("Project Name"),
					startDate.get().toEpochSecond());
		} catch (ServiceCallException e) {
			// A failed Gerrit call becomes 502 Bad Gateway with the cause attached, matching the
			// documented response.
			throw new ServerErrorException(
					"Could not query open changes for connector " + gerritConnector.getIdentifier(), Response.Status.BAD_GATEWAY, e);
		}
	}
}

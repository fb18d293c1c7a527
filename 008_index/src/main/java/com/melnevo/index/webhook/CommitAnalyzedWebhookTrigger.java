/*
 * Sends a commit-analyzed webhook after a revision's analysis, unless shadow mode is enabled
 * globally or no scheduling commit is set. execute checks those guards first, then sendWebhook
 * collects the primary public project id, the commit's finding churn counts and its revision,
 * wraps them in a commit-analyzed payload and passes it to the sender with the global server
 * option index. Missing data lowers the payload's detail but does not stop it: absent churn
 * becomes zero counts and an absent or unreadable revision becomes null.
 */
package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Triggers a webhook after a commit has been analyzed.
 */
public class CommitAnalyzedWebhookTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	@Override
	public int getExecutionOrderIndex() {
		return Integer.MAX_VALUE - 1;
	}

	@Override
	public void execute() throws StorageException, ExecutionCanceledException {
		// Shadow mode is read from global storage before any project index is opened, so when it
		// is on, nothing is looked up or sent.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION).log("Skipping post-commit webhook because shadow mode is enabled.");
			return;
		}

		CommitDescriptor commit = getSchedulingCommit();
		if (commit == null) {
			LOGGER.debug("No commit available for webhook trigger. Skipping.");
			return;
		}

		// Only ServiceCallException is caught, so a failed delivery is just logged and the trigger
		// still completes, while a StorageException from building the payload still leaves
		// execute.
		try {
			sendWebhook(commit);
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to send post-commit webhook.", e);
		}
	}

	private void sendWebhook(CommitDescriptor commit) throws StorageException, ServiceCallException {
		PublicProjectId projectId = getPrimaryPublicId();
		FindingChurnCount findingChurnCount = getFindingChurnCount(commit);

		CommitAnalyzedWebhookPayload postCommitPayload = CommitAnalyzedWebhookPayload.from(
				projectId,
				commit,
				getRevision(commit),
				findingChurnCount
		);

		WebhookPayload<CommitAnalyzedWebhookPayload> payload = WebhookPayload.forCommitAnalyzed(postCommitPayload);

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		WebhookSender.sendWebhook(serverOptionIndex, payload);

		LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION)
			.log("Successfully sent post-commit webhook for commit {} in project {}.", commit, projectId);
	}

	private @NonNull FindingChurnCount getFindingChurnCount(CommitDescriptor commit) throws StorageException {
		FindingChurnCountIndex findingChurnCountIndex = openIndexInProject(FindingChurnCountIndex.class);

		// A commit with no stored churn entry still gets a webhook, with all five counts set to
		// zero.
		FindingChurnCount findingChurnCount = findingChurnCountIndex.getEntry(commit);
		if (findingChurnCount == null) {
			// No churn stored for this commit, fall back to zero counts
			findingChurnCount = new FindingChurnCount(commit, 0, 0, 0, 0, 0);
		}
		return findingChurnCount;
	}

	private @Nullable String getRevision(CommitDescriptor commit) {
		try {
			RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
			RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
			// A commit missing from the repository log yields a null revision rather than an
			// error.
			if (logEntry == null) {
				return null;
			}
			return logEntry.getRevision();
		} catch (StorageException e) {
			LOGGER.warn("Failed to retrieve revision for commit {}. Sending webhook without revision.", commit, e);
			return null;
		}
	}

}

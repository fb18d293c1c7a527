/*
 * Sends a commit-analyzed webhook once a revision's analysis is done. execute skips when shadow
 * mode is on or the job has no scheduling commit. Otherwise sendWebhook gathers the project id,
 * the commit's finding churn counts and its revision, wraps them in a payload and hands it to
 * WebhookSender. Delivery failures are only logged, and storage failures other than the revision
 * lookup propagate.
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

public class CommitAnalyzedWebhookTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public int getExecutionOrderIndex() {
		return Integer.MAX_VALUE - 1;
	}

	@Override
	public void execute() throws StorageException, ExecutionCanceledException {
		// Shadow mode is read from global storage; when it is enabled, nothing is sent and no
		// project index is opened.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			LOGGER.info(LoggingUtils.INTERACTION,
					"Skipping post-commit webhook because shadow mode is enabled.");
			return;
		}

		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		// A job without a scheduling commit has nothing to report, so the trigger returns without
		// error.
		if (commit == null) {
			LOGGER.debug("No commit available for webhook trigger. Skipping.");
			return;
		}

		try {
			sendWebhook(commit);
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to send post-commit webhook.", e);
		}
	}

	private void sendWebhook(CommitDescriptor commit) throws StorageException, ServiceCallException {
		PublicProjectId projectSecret = getPrimaryPublicId();

		// The churn lookup does not catch StorageException, unlike getRevision, so a storage
		// failure here aborts the webhook.
		FindingChurnCount findingChurnCount = getFindingChurnCount(commit);
		CommitAnalyzedWebhookPayload postCommitPayload =
				CommitAnalyzedWebhookPayload.from(projectSecret, commit, getRevision(commit), findingChurnCount);

		WebhookPayload<CommitAnalyzedWebhookPayload> payload = WebhookPayload.forCommitAnalyzed(postCommitPayload);
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

		WebhookSender.sendWebhook(serverOptionIndex, payload);

		// This also logs when WebhookSender returned early because its URL or token is unset, so
		// it can appear without any request having been sent.
		LOGGER.info(LoggingUtils.INTERACTION, "Successfully sent post-commit webhook for commit {} in project {}.",
				commit, projectSecret);
	}


	private @NonNull FindingChurnCount getFindingChurnCount(CommitDescriptor commit) throws StorageException {
		FindingChurnCountIndex findingChurnCountIndex = openIndexInProject(FindingChurnCountIndex.class);
		FindingChurnCount findingChurnCount = findingChurnCountIndex.getEntry(commit);

		// A commit with no churn entry is reported with all five counts at zero, so this path
		// never passes a null changedFindings.
		if (findingChurnCount == null) {
			findingChurnCount = new FindingChurnCount(commit, 0, 0, 0, 0, 0);
		}

		return findingChurnCount;
	}

	private @Nullable String getRevision(CommitDescriptor commit) {
		// A missing log entry or a storage failure both yield null, so the webhook is still sent,
		// just without a revision.
		try {
			RepositoryLogIndex repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
			RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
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

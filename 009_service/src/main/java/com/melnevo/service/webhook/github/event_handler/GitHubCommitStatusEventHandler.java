/*
 * Handles a GitHub status event by recording the status, built from its context and state, for the
 * commit sha through the scheduling helper, then scheduling merge request update triggers for that
 * commit. Unlike the check run handler, it filters on neither state nor context, so every status
 * event runs both steps.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.service.webhook.github.data.CommitStatusPayload;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;

/**
 * Handles the GitHub Status event.
 */
class GitHubCommitStatusEventHandler extends GitHubWebhookEventHandlerBase {

	private final IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper;

	GitHubCommitStatusEventHandler(IndexLayer indexLayer,
								   IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		super(indexLayer);
		this.schedulingHelper = schedulingHelper;
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		CommitStatusPayload commitStatusPayload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload,
				CommitStatusPayload.class);
		String cloneUrl = commitStatusPayload.repository().cloneUrl();
		String repositoryName = commitStatusPayload.repository().fullName();
		// Only context and state go into the status object; sha and repository are passed to the
		// helper separately.
		GitHubCommitStatus commitStatus = new GitHubCommitStatus(commitStatusPayload.context(),
				commitStatusPayload.state());
		// The status is stored before triggers are scheduled, the same order the check run handler
		// uses.
		schedulingHelper.addCommitStatusToWebhookPayLoadIndex(cloneUrl, repositoryName, commitStatusPayload.sha(),
				commitStatus);
		schedulingHelper.scheduleMergeRequestUpdateTriggersForCommit(cloneUrl, repositoryName, commitStatusPayload.sha());
	}
}

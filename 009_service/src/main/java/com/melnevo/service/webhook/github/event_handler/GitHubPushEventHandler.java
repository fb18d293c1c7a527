/*
 * Schedules the triggers affected by a GitHub push webhook: handle parses the JSON payload and
 * passes the repository clone URL, the index layer and a push webhook scheduling reason to
 * RepositoryUpdateUtils.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.service.webhook.github.data.PushEventPayload;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;

/**
 * Handles <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads#push">push events</a>. The payload
 * of push events includes the branch name.
 */
/* package */ class GitHubPushEventHandler extends GitHubWebhookEventHandlerBase {

	/* package */ GitHubPushEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		PushEventPayload pushEventPayload =
				JsonUtils.deserializeFromJsonWithNullCheck(eventPayload, PushEventPayload.class);

		// Nothing else from the payload, such as the pushed branch, is used here; choosing the
		// affected triggers is left to RepositoryUpdateUtils.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(pushEventPayload.repository().cloneUrl(), indexLayer,
				SchedulingReason.forWebhook(GitHubWebhookEventHandlerFactory.GITHUB_PUSH_EVENT));
	}
}

package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;

/**
 * Handles GitHub webhook events that are not relevant for Melnevo, so we can ignore and not parse them.
 */
class GitHubNoOpWebhookEventHandler extends GitHubWebhookEventHandlerBase {

	/**
	 * Ignored events are not parsed at all, so malformed bodies of those types never raise errors.
	 */
	GitHubNoOpWebhookEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException {
		// no op
	}
}

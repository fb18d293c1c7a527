/*
 * Common parent of the GitHub webhook handlers: it holds the index layer given at construction and
 * declares handle, which each subclass implements to process one event's JSON payload.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;

/**
 * Base class for all webhook event handlers
 */
public abstract class GitHubWebhookEventHandlerBase {

	protected final IndexLayer indexLayer;

	protected GitHubWebhookEventHandlerBase(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	public abstract void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException;
}

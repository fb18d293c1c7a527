package com.melnevo.index.merge_request.webhook_health;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Global index storing all {@link WebhookEvent}s that have been received but could not be mapped to a corresponding
 * code collaboration platform.
 */
@Index(name = "unmapped-webhook-events", options = {EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED},
		valueClasses = WebhookEvent.class)
public class UnmappedWebhookEventIndex extends IndexBase implements IGlobalIndex {

	// Keyed by event UUID alone, with no repository side index, so per-repository queries scan the
	// whole index.
	private final ValueIndex<WebhookEvent> delegateIndex;

	public UnmappedWebhookEventIndex(IStore store) {
		super(store);
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Adds an unmapped {@link WebhookEvent} to the index using its UUID as key.
	 */
	public void addUnmappedWebhookEvent(WebhookEvent webhookEvent) throws StorageException {
		// An event with an existing UUID overwrites the one already stored.
		delegateIndex.setValue(webhookEvent.uuid(), webhookEvent);
	}

	/**
	 * Returns the {@link WebhookEvent} with the respective key, or null if no such webhook event exists.
	 */
	public @Nullable WebhookEvent getUnmappedWebhookEvent(String uuid) throws StorageException {
		return delegateIndex.getValue(uuid);
	}

	/**
	 * Returns the unmapped {@link WebhookEvent}s received for the repository under a certain path.
	 */
	public List<WebhookEvent> getAllUnmappedWebhookEventsForRepository(String repositoryPath) throws StorageException {
		List<WebhookEvent> events = getAllUnmappedWebhookEvents();
		// Matches case-insensitively on the raw path. Events without a repository path never
		// match.
		return CollectionUtils.filter(events,
				event -> event.repositoryPath() != null && event.repositoryPath().equalsIgnoreCase(repositoryPath));
	}

	/**
	 * Returns all unmapped {@link WebhookEvent}s, sorted from newest to oldest.
	 */
	public List<WebhookEvent> getAllUnmappedWebhookEvents() throws StorageException {
		// Loads every stored event into memory before sorting them.
		return CollectionUtils.sort(
				delegateIndex.getAllEntries().getSecondList(),
				WebhookEventIndex.NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR
		);
	}
}

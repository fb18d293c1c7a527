package com.melnevo.index.merge_request.webhook_health;

import com.melnevo.index.merge_request.MergeRequestIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Per-project index storing all {@link WebhookEvent}s received via the webhooks configured in the code collaboration platforms.
 */
@Index(name = "webhook-event", options = {EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED},
		valueClasses = byte[].class)
public class WebhookEventIndex extends IndexBase implements IProjectIndex {

	/**
	 * Comparator for sorting webhook events from newest to oldest.
	 */
	protected static final Comparator<WebhookEvent> NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR =
			(e1, e2) -> Long.compare(e2.receivedAt(), e1.receivedAt());

	// Maps each event UUID to its event, under the "we" partition.
	private final ValueIndex<WebhookEvent> webhookDelegateIndex;

	// Maps the sanitized repository key to the set of UUIDs of events received for it, under
	// "rwi".
	private final ValueIndex<HashSet<String>> repositoryToWebhookIdsDelegateIndex;

	// Maps the sanitized repository key to the set of event actions seen for it, under "rwa".
	private final ValueIndex<HashSet<String>> repositoryToWebhookEventActionsDelegateIndex;

	public WebhookEventIndex(IStore store) {
		super(store);
		webhookDelegateIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "we"));
		repositoryToWebhookIdsDelegateIndex =
				ValueIndex.forSerializable(new DelegatingPartitionStore(store, "rwi"));
		repositoryToWebhookEventActionsDelegateIndex =
				ValueIndex.forSerializable(new DelegatingPartitionStore(store, "rwa"));
	}

	/**
	 * Adds a triggered webhook event to the index and allows access using its repository and UUID.
	 */
	public void addWebhookEvent(WebhookEvent webhookEvent) throws StorageException {
		// Events without a repository path cannot be keyed here and must go to the unmapped index.
		CCSMAssert.isNotNull(webhookEvent.repositoryPath());

		// The event is stored outside the lock. Only the per-repository sets need the
		// read-modify-write protection below.
		webhookDelegateIndex.setValue(webhookEvent.uuid(), webhookEvent);
		String repositoryKey = createRepositoryKey(webhookEvent);

		// The lock keeps concurrent events for the same repository from overwriting each other's
		// set updates.
		runLocked(repositoryKey, () -> {
			HashSet<String> existingIds =
					Objects.requireNonNullElseGet(repositoryToWebhookIdsDelegateIndex.getValue(repositoryKey),
							HashSet::new);
			existingIds.add(webhookEvent.uuid());
			repositoryToWebhookIdsDelegateIndex.setValue(repositoryKey, existingIds);

			HashSet<String> receivedWebhookActions =
					Objects.requireNonNullElseGet(repositoryToWebhookEventActionsDelegateIndex.getValue(repositoryKey),
							HashSet::new);
			receivedWebhookActions.add(webhookEvent.action());

			repositoryToWebhookEventActionsDelegateIndex.setValue(repositoryKey, receivedWebhookActions);
		});
	}

	/**
	 * Returns the {@link WebhookEvent} with the respective key, or null if no such webhook event exists.
	 */
	public @Nullable WebhookEvent getWebhookEvent(String uuid) throws StorageException {
		return webhookDelegateIndex.getValue(uuid);
	}

	/**
	 * Returns all webhook events received for the repository sorted from newest to oldest.
	 */
	public List<WebhookEvent> getAllWebhookEventsForRepository(String repositoryPath) throws StorageException {
		HashSet<String> webhookIds =
				repositoryToWebhookIdsDelegateIndex.getValue(createRepositoryKey(repositoryPath));
		// A repository without any recorded events yields an empty list, not null.
		if (webhookIds == null) {
			return Collections.emptyList();
		}

		// Set order is arbitrary, so the result is sorted afterwards.
		List<WebhookEvent> webhookEvents = webhookDelegateIndex.getValues(new ArrayList<>(webhookIds));
		webhookEvents.sort(NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR);
		return webhookEvents;
	}

	/**
	 * Returns all {@link WebhookEvent}s in this index, sorted from newest to oldest.
	 */
	public List<WebhookEvent> getAllWebhookEvents() throws StorageException {
		return CollectionUtils.sort(
				webhookDelegateIndex.getAllEntries().getSecondList(),
				NEWEST_WEBHOOK_EVENT_FIRST_COMPARATOR
		);
	}

	/**
	 * Returns whether a webhook event with the given action was received for the given repository.
	 */
	public boolean containsWebhookEventAction(String repositoryPath, String eventAction) throws StorageException {
		// An unknown repository is treated as having no actions, so the method returns false.
		HashSet<String> values = Objects.requireNonNullElseGet(
				repositoryToWebhookEventActionsDelegateIndex.getValue(createRepositoryKey(repositoryPath)),
				HashSet::new
		);
		return values.contains(eventAction);
	}

	/**
	 * We use the sanitized repository path of the webhook event as key.
	 */
	private static String createRepositoryKey(WebhookEvent webhookEvent) {
		return createRepositoryKey(webhookEvent.repositoryPath());
	}

	/**
	 * Same as above but for the repository string
	 */
	private static String createRepositoryKey(String repositoryPath) {
		CCSMAssert.isNotNull(repositoryPath);
		// Keys use the sanitized path, so lookups must pass through this method to match what was
		// stored.
		return MergeRequestIndex.sanitizeRepositoryName(repositoryPath);
	}
}

package com.melnevo.index.merge_request.webhook_health;

import com.melnevo.index.merge_request.MergeRequestIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index that records information per repository about the last commits stored in change retriever runs and in
 * synchronizer runs. Additionally, the last arrivals of all kinds of webhook events are stored for this repository.
 * This information combined allows us assess, whether webhooks have not been received @e throughout a longer period
 * of time despite commits having been stored during this period. In that situation we assume that the webhooks are
 * not properly configured.
 *
 * <p>Note that the class does not perform shadow mode checks itself, so it should be ensured that this index is
 * @e not used in shadow mode.
 */
@Index(name = "webhook-health-monitoring", options = {
	EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED }, valueClasses = byte[].class)
public class WebhookHealthMonitoringIndex extends IndexBase implements IProjectIndex {

	/** The timestamps here are the commit timestamp of the newest commit in that run. */
	private final ValueIndex<Long> latestChangeRetrieverRunDelegateIndex;
	// Same timestamp meaning as the change retriever index above: the commit timestamp of the
	// newest change in a synchronizer run, per sanitized repository path.
	private final ValueIndex<Long> latestSynchronizerRunDelegateIndex;

	// Holds, per sanitized repository path, at most one event per action, namely the latest
	// received one, because recordWebhookEvent keys the set by action before writing it back.
	private final ValueIndex<HashSet<WebhookEvent>> webhookEventsDelegateIndex;

	public WebhookHealthMonitoringIndex(IStore store) {
		super(store);
		// The three value indexes live in separate named partitions of the same store, so the same
		// repository path can be a key in each without collision.
		this.latestChangeRetrieverRunDelegateIndex = ValueIndex
				.forLong(new DelegatingPartitionStore(store, "change-retriever-run-with-commits"));
		this.latestSynchronizerRunDelegateIndex = ValueIndex
				.forLong(new DelegatingPartitionStore(store, "synchronizer-run-with-changes"));
		this.webhookEventsDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, "webhook-events"));
	}

	/** Returns timestamps of latest recorded change retriever runs that stored commits. */
	public PairList<String, Optional<Long>> getLatestRecordedChangeRetrieverRunWithCommits() throws StorageException {
		// Repositories whose stored value is null come back as an empty Optional rather than being
		// dropped from the list.
		return latestChangeRetrieverRunDelegateIndex.getAllEntries().mapSecond(Optional::ofNullable);
	}

	/** Returns the timestamp of latest recorded change retriever run that stored commits for the given repository. */
	public Optional<Long> getLatestRecordedChangeRetrieverRunWithCommits(String repositoryPath) throws StorageException {
		// Lookups must sanitize the path exactly as the record methods do, otherwise the key never
		// matches.
		return Optional.ofNullable(
				latestChangeRetrieverRunDelegateIndex.getValue(MergeRequestIndex.sanitizeRepositoryName(repositoryPath)));
	}

	/** Returns timestamps of latest recorded synchronizer runs that stored changes. */
	public PairList<String, Optional<Long>> getLatestRecordedSynchronizerRunWithCommits() throws StorageException {
		return latestSynchronizerRunDelegateIndex.getAllEntries().mapSecond(Optional::ofNullable);
	}

	/** Returns the timestamp of latest recorded synchronizer run that stored changes for the given repository. */
	public Optional<Long> getLatestRecordedSynchronizerRunWithCommits(String repositoryPath) throws StorageException {
		return Optional.ofNullable(
				latestSynchronizerRunDelegateIndex.getValue(MergeRequestIndex.sanitizeRepositoryName(repositoryPath)));
	}

	/**
	 * Sets the timestamp of the newest change in that run. If there already exists a later timestamp, nothing is done,
	 * otherwise the already existing timestamp is overwritten.
	 */
	public void recordChangeRetrieverRunWithCommits(String repositoryPath, long timestamp) throws StorageException {
		String sanitizedRepositoryPath = MergeRequestIndex.sanitizeRepositoryName(repositoryPath);
		// The lock is per sanitized path, so the read-merge-write in setOrMergeValue cannot
		// interleave with another write for the same repository.
		runLocked(sanitizedRepositoryPath,
				() -> latestChangeRetrieverRunDelegateIndex.setOrMergeValue(sanitizedRepositoryPath, timestamp,
						Math::max));
	}

	/**
	 * Sets the timestamp of the newest change in that run. If there already exists a later timestamp, nothing is done,
	 * otherwise the already existing timestamp is overwritten.
	 */
	public void recordSynchronizerRunWithCommits(String repositoryPath, long timestamp) throws StorageException {
		String sanitizedRepositoryPath = MergeRequestIndex.sanitizeRepositoryName(repositoryPath);
		// Math::max keeps the larger timestamp, so an older run recorded after a newer one does
		// not move the value back; for example stored 500 and new 300 keeps 500.
		runLocked(sanitizedRepositoryPath,
				() -> latestSynchronizerRunDelegateIndex.setOrMergeValue(sanitizedRepositoryPath, timestamp, Math::max));
	}

	/**
	 * Records the information in a new webhook event. Overwrites an existing record of an event with the same event
	 * action if the new event was received later.
	 */
	public void recordWebhookEvent(WebhookEvent webhookEventToRecord) throws StorageException {
		// The path is required because it becomes the storage key; a null path fails here before
		// any locking or lookup.
		CCSMAssert.isNotNull(webhookEventToRecord.repositoryPath());

		String sanitizedRepositoryPath = MergeRequestIndex.sanitizeRepositoryName(webhookEventToRecord.repositoryPath());
		// The whole read-modify-write runs under the path lock, so two concurrent events for one
		// repository cannot both read the old set and drop each other's update.
		runLocked(sanitizedRepositoryPath, () -> {
			Set<WebhookEvent> recordedEvents = Objects.requireNonNullElseGet(
					webhookEventsDelegateIndex.getValue(sanitizedRepositoryPath), Collections::emptySet);
			// toMap throws on duplicate actions; this relies on the stored set never holding two
			// events with the same action, which this method preserves.
			Map<String, WebhookEvent> actionToRecordedWebhookMap = recordedEvents.stream()
					.collect(Collectors.toMap(WebhookEvent::action, Function.identity()));

			WebhookEvent existingEvent = actionToRecordedWebhookMap.get(webhookEventToRecord.action());
			// Only a strictly later receivedAt replaces the stored event; an equal timestamp keeps
			// the old one and skips the write entirely.
			if (existingEvent == null || webhookEventToRecord.receivedAt() > existingEvent.receivedAt()) {
				actionToRecordedWebhookMap.put(webhookEventToRecord.action(), webhookEventToRecord);
				webhookEventsDelegateIndex.setValue(sanitizedRepositoryPath, new HashSet<>(actionToRecordedWebhookMap.values()));
			}
		});
	}

	/** Returns information about recorded webhook events for all repositories. */
	public PairList<String, Set<WebhookEvent>> getLatestRecordedWebhookEvents() throws StorageException {
		// A null stored value is mapped to an empty set so callers can iterate without a null
		// check.
		return webhookEventsDelegateIndex.getAllEntries().mapSecond(
				webhookEvents -> Objects.requireNonNullElse(webhookEvents, CollectionUtils.emptySet()));
	}

	/**
	 * Returns the timestamp of the latest received push webhook event for the given repository. If we never received any,
	 * we return an empty optional.
	 */
	public Optional<Long> getLatestPushWebhookEventTimestamp(String repositoryPath) throws StorageException {
		return getLatestWebhookEventTimestamp(repositoryPath, ECcpWebhookEventType.PUSH_EVENT);
	}

	/**
	 * Returns the timestamp of the latest received merge request webhook event for the given repository. If we never
	 * received any, we return an empty optional.
	 */
	public Optional<Long> getLatestMergeRequestWebhookEventTimestamp(String repositoryPath) throws StorageException {
		return getLatestWebhookEventTimestamp(repositoryPath, ECcpWebhookEventType.MERGE_REQUEST_EVENT);
	}

	private Optional<Long> getLatestWebhookEventTimestamp(String repositoryPath,
			ECcpWebhookEventType webhookEventType) throws StorageException {
		// A repository without any recorded events yields an empty set, so the result below is an
		// empty Optional rather than an error.
		Set<WebhookEvent> allRecordedEvents = Objects
				.requireNonNullElseGet(webhookEventsDelegateIndex.getValue(
						MergeRequestIndex.sanitizeRepositoryName(repositoryPath)), Collections::emptySet);

		// Several actions can share one event type, so the maximum over all matching events is
		// taken; for example two push actions at 100 and 250 give 250.
		return allRecordedEvents.stream()
				.filter(event -> event.type() == webhookEventType)
				.map(WebhookEvent::receivedAt)
				.max(Long::compare);
	}
}

package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WiaUtils;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * {@link Index} that keeps track of work item updates and deletions.
 * <p>
 * <ol>
 *     <li>Key: commit (branch and timestamp)
 *         Value: List of work item changes for that commit</li>
 *     <li><code>{@value LAST_CHANGE_TIMESTAMP_KEY}</code> mapping to the timestamp of the last handled change</li>
 * </ol>
 */
@Index(name = TempWorkItemIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {
		TempWorkItemIndex.WorkItemChange.class })
public class TempWorkItemIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** All work item changes that we collect. */
	public static final String INDEX_NAME = "temp-spec-items";

	/** Key under which the timestamp of the last handled change is stored. */
	private static final String LAST_CHANGE_TIMESTAMP_KEY = "###last-change-timestamp-key###";

	public TempWorkItemIndex(IStore store) {
		super(store);
	}

	/**
	 * Creates the index name we use for finding the index file for the given
	 * repository identifier.
	 */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

	private static String getRepositoryIdentifierFromIndexName(String indexName) {
		return StringUtils.stripSuffix(indexName, "-" + INDEX_NAME);
	}

	/**
	 * Stores the given changes for the given commit.
	 */
	public void storeChangesForCommit(CommitDescriptor commit, Collection<WorkItemChange> changes)
			throws StorageException {
		// Copied into an ArrayList so the stored value deserializes as that type regardless of the
		// caller's collection.
		store.put(createCommitKey(commit), StorageUtils.serialize(new ArrayList<>(changes)));
	}

	public void removeChangesForCommit(CommitDescriptor commit) throws StorageException {
		store.remove(createCommitKey(commit));
	}

	private static byte[] createCommitKey(CommitDescriptor commit) {
		return commit.toBranchTimestampKeyWithSeparator();
	}

	/**
	 * Returns the stored work item changes for the given commit.
	 */
	@SuppressWarnings("unchecked")
	public List<WorkItemChange> getChangesForCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(createCommitKey(commit));
		// A commit with no stored entry reads as having no changes rather than as an error.
		if (value == null) {
			return Collections.emptyList();
		}
		return (List<WorkItemChange>) StorageUtils.deserialize(value);
	}

	/**
	 * Returns all commits for which changes are stored. Excludes the key storing
	 * the timestamp of the last work item change and the cache branches.
	 */
	public List<CommitDescriptor> getAllCommits() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Scans every key, including the last-change marker and the cache branches, which both get
		// filtered out below.
		store.scanKeys("", new KeyCollectingCallback(keys));
		byte[] lastChangeTimestampKeyBytes = StringUtils.stringToBytes(LAST_CHANGE_TIMESTAMP_KEY);
		// The marker key is dropped before decoding, because it is not a branch-timestamp key.
		return keys.stream().filter(key -> !Arrays.equals(key, lastChangeTimestampKeyBytes))
				.map(CommitDescriptor::fromBranchTimestampKeyWithSeparator)
				.filter(commit -> !commit.getBranchName().startsWith(WorkItemChangeCacheFactory.CACHE_BRANCH_PREFIX))
				.toList();
	}

	/**
	 * Creates an instance of {@link WorkItemChangeCacheFactory} that is used to
	 * create caches for work item changes.
	 */
	public WorkItemChangeCacheFactory getWorkItemChangeCacheFactory() {
		return new WorkItemChangeCacheFactory();
	}

	/**
	 * Goes over all previously recorded work item changes. Returning all work items
	 * that exist at the given timestamp
	 *
	 * @param until end of the time range, goes up to but excluding the given
	 *              timestamp
	 */
	@VisibleForTesting
	public <T extends MelnevoIssue> Set<T> getAllItems(Class<T> itemType, Instant until) throws StorageException {
		// Commits are replayed in the order getAllCommits returns them, and a later deletion or
		// update overrides an earlier entry for the same id.
		List<CommitDescriptor> allCommits = getAllCommits().stream()
				.filter(commit -> commit.getTimestamp() < until.toEpochMilli())
				.toList();
		Map<MelnevoIssueId, T> itemForId = new HashMap<>();
		for (CommitDescriptor commit : allCommits) {
			extractWorkItemChangeFromCommit(itemForId, itemType, commit);
		}
		return new HashSet<>(itemForId.values());
	}

	@VisibleForTesting
	public <T extends MelnevoIssue> @Nullable T getItem(Class<T> itemType, MelnevoIssueId id,
			Instant until) throws StorageException {
		List<CommitDescriptor> commits = getAllCommits().stream()
				.filter(commit -> commit.getTimestamp() < until.toEpochMilli())
				.sorted(Comparator.reverseOrder())
				.toList();
		for (CommitDescriptor commit : commits) {
			List<WorkItemChange> changes = getChangesForCommit(commit);
			for (WorkItemChange change : changes) {
				if (id.equals(change.getWorkItemId())) {
					return switch (change.getChangeType()) {
						case UPDATE -> itemType.cast(change.getUpdatedItem());
						case DELETION -> null;
					};
				}
			}
		}
		return null;
	}

	private <T> void extractWorkItemChangeFromCommit(Map<MelnevoIssueId, T> itemForId, Class<T> itemType,
			CommitDescriptor commit) throws StorageException {
		List<WorkItemChange> changes = getChangesForCommit(commit);
		for (WorkItemChange change : changes) {
			handleWorkItemChange(itemForId, itemType, change);
		}
	}

	private static <T> void handleWorkItemChange(Map<MelnevoIssueId, T> itemForId, Class<T> itemType,
			WorkItemChange change) {
		switch (change.getChangeType()) {
			case UPDATE:
				MelnevoIssue updatedItem = change.getUpdatedItem();
				// Only exact class matches are kept, so subclasses of itemType are skipped.
				// Deletions still remove entries of any type.
				if (itemType.equals(updatedItem.getClass())) {
					itemForId.put(change.getWorkItemId(), itemType.cast(updatedItem));
				}
				break;
			case DELETION: {
				itemForId.remove(change.getWorkItemId());
				break;
			}
			default:
				throw new UnsupportedOperationException("Unexpected value: " + change.getChangeType());
		}
	}

	public OptionalLong getLastChange() throws StorageException {
		byte[] value = store.getWithString(LAST_CHANGE_TIMESTAMP_KEY);
		if (value == null) {
			return OptionalLong.empty();
		}
		long millis = ByteArrayUtils.byteArrayToLong(value);
		return OptionalLong.of(millis);
	}

	public void setLastChange(Long lastChange) throws StorageException {
		// Null clears the marker, so getLastChange then returns empty.
		if (lastChange == null) {
			store.removeWithString(LAST_CHANGE_TIMESTAMP_KEY);
		} else {
			byte[] value = ByteArrayUtils.longToByteArray(lastChange);
			store.putWithString(LAST_CHANGE_TIMESTAMP_KEY, value);
		}
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		if (timestampByBranch.isEmpty()) {
			return;
		}
		// The connector id is recovered from this index's dynamic name. Only the rollback
		// timestamp of that connector's branch matters, and other branches are ignored.
		String connectorId = getRepositoryIdentifierFromIndexName(getName());
		String managedBranch = WiaUtils.getWorkItemConnectorBranchName(connectorId);
		Long rollbackTimestamp = timestampByBranch.get(managedBranch);
		if (rollbackTimestamp == null) {
			return;
		}
		List<CommitDescriptor> allCommits = getAllCommits();
		// Starts from the negated rollback time so any surviving commit at or before the rollback
		// raises the value. If none survive, the stored last change is negative. Example: rollback
		// at 1000 with no commits left stores -1000. With commits at 400 and 900 left, it stores
		// 900.
		long newLastChangeTimestamp = -rollbackTimestamp;
		for (CommitDescriptor commitDescriptor : allCommits) {
			// Commits strictly after the rollback timestamp are removed, and a commit exactly at
			// the rollback timestamp is kept.
			if (commitDescriptor.getTimestamp() > rollbackTimestamp) {
				removeChangesForCommit(commitDescriptor);
			} else {
				newLastChangeTimestamp = Math.max(commitDescriptor.getTimestamp(), newLastChangeTimestamp);
			}
		}
		setLastChange(newLastChangeTimestamp);
	}

	/** A single work item update or deletion. */
	@IndexValueClass
	public static sealed abstract class WorkItemChange implements Serializable
			permits WorkItemUpdate, WorkItemDeletion {

		private static final long serialVersionUID = 1L;

		private final EType changeType;
		private final @Nullable String author;

		protected WorkItemChange(EType changeType, @Nullable String author) {
			this.changeType = changeType;
			this.author = author;
		}

		/**
		 * @return the id of work item for the change
		 */
		public abstract MelnevoIssueId getWorkItemId();

		/**
		 * @return the updated item this change represents
		 * @throws UnsupportedOperationException if {@link #getChangeType()} is not
		 *                                        {@link EType#UPDATE UPDATE}
		 */
		public MelnevoIssue getUpdatedItem() {
			throw new UnsupportedOperationException();
		}

		/**
		 * @return when the item was deleted.
		 * @throws UnsupportedOperationException if {@link #getChangeType()} is not
		 *                                        {@link EType#DELETION DELETION}
		 */
		public long getDeletionTimestamp() {
			throw new UnsupportedOperationException();
		}

		/**
		 * @return the {@link EType} of the {@link WorkItemChange}
		 */
		public EType getChangeType() {
			return changeType;
		}

		/** @return the optional author of the change */
		public Optional<String> getAuthor() {
			return Optional.ofNullable(author);
		}

		@IndexValueClass
		public enum EType {
			/** {@link WorkItemUpdate} */
			UPDATE,

			/** {@link WorkItemDeletion} */
			DELETION
		}
	}

	/** A work item was updated */
	@IndexValueClass
	public static final class WorkItemUpdate extends WorkItemChange {

		private static final long serialVersionUID = 1L;

		/** The work item that was updated */
		private final MelnevoIssue updatedItem;

		public WorkItemUpdate(MelnevoIssue updatedItem) {
			this(updatedItem, null);
		}

		public WorkItemUpdate(MelnevoIssue updatedItem, @Nullable String author) {
			super(EType.UPDATE, author);
			// Rejects null, because getWorkItemId reads the id from this item.
			CCSMAssert.isNotNull(updatedItem, () -> String.format("Expected \"%s\" to be not null", "updatedItem"));
			this.updatedItem = updatedItem;
		}

		@Override
		public MelnevoIssueId getWorkItemId() {
			return updatedItem.getId();
		}

		@Override
		public MelnevoIssue getUpdatedItem() {
			return updatedItem;
		}

		@Override
		public String toString() {
			return "WorkItemUpdate{" + "updatedItem=" + updatedItem + '}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			WorkItemUpdate that = (WorkItemUpdate) o;
			return Objects.equals(updatedItem, that.updatedItem);
		}

		@Override
		public int hashCode() {
			return Objects.hash(updatedItem);
		}
	}

	/** A work item was deleted */
	@IndexValueClass
	public static final class WorkItemDeletion extends WorkItemChange {

		private static final long serialVersionUID = 1L;

		private final MelnevoIssueId workItemId;

		private final long deletionTimestamp;

		public WorkItemDeletion(MelnevoIssueId workItemId, long deletionTimestamp) {
			this(workItemId, deletionTimestamp, null);
		}

		public WorkItemDeletion(MelnevoIssueId workItemId, long deletionTimestamp, @Nullable String author) {
			super(EType.DELETION, author);
			CCSMAssert.isNotNull(workItemId, () -> String.format("Expected \"%s\" to be not null", "workItemId"));
			this.workItemId = workItemId;
			this.deletionTimestamp = deletionTimestamp;
		}

		@Override
		public MelnevoIssueId getWorkItemId() {
			return workItemId;
		}

		@Override
		public long getDeletionTimestamp() {
			return deletionTimestamp;
		}

		@Override
		public String toString() {
			return "WorkItemDeletion{" + "workItemId=" + workItemId + ", deletionTimestamp=" + deletionTimestamp + '}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			WorkItemDeletion that = (WorkItemDeletion) o;
			return deletionTimestamp == that.deletionTimestamp && Objects.equals(workItemId, that.workItemId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(workItemId, deletionTimestamp);
		}
	}

	/** Factory to create a {@link WorkItemChangeCache}. */
	public final class WorkItemChangeCacheFactory {

		/** Prefix of the temporary branches that are created to store the work item changes. */
		private static final String CACHE_BRANCH_PREFIX = "__WorkItemChangeCache__";

		/** Each factory gets its own base branch, each cache a branch below it. */
		private final String baseBranch = CACHE_BRANCH_PREFIX + UUID.randomUUID();

		/**
		 * Gives each cache of this factory a distinct branch below baseBranch. This allows
		 * clearCaches to drop all of them with one prefix removal.
		 */
		private final AtomicInteger cacheIndex = new AtomicInteger();

		/** Returns a new {@link WorkItemChangeCache} for saving work item changes in it. */
		public WorkItemChangeCache createCache() {
			return new WorkItemChangeCache(getNextBranch());
		}

		private String getNextBranch() {
			return baseBranch + "_" + cacheIndex.getAndIncrement();
		}

		/** Removes all branches used by caches of this factory. */
		public void clearCaches() throws StorageException {
			// Removes every key starting with this factory's base branch, including the persisted
			// data of all its caches.
			store.removeByPrefix(baseBranch);
		}

	}

	/**
	 * In memory or disk-backed cache to store {@link WorkItemChange}s. It's expected that
	 * you insert work item changes in ordered timestamp until you call
	 * {@link WorkItemChangeCache#getChanges()}. To speed up the consecutive access with
	 * {@link WorkItemChangeCache#getChanges()} the cache will prefetch items if possible and
	 * not exceeding the {@value MAXIMUM_CACHED_CHANGES}
	 */
	public final class WorkItemChangeCache {

		/**
		 * Maximum number of cached {@link WorkItemChange}s. Should not be exceeded to
		 * ensure that not too much memory is allocated.
		 */
		public static final int MAXIMUM_CACHED_CHANGES = 100_000;

		private final String branch;

		/**
		 * Tracks all timestamps with changes as keys, and the number of changes for each
		 * timestamps as values.
		 */
		private final NavigableMap<Long, Integer> allTimestampsWithCount = new TreeMap<>();
		private final Map<Long, ArrayList<WorkItemChange>> cachedChanges = new HashMap<>();
		private int cachedChangesSize = 0;
		private boolean frozen;

		private WorkItemChangeCache(String branch) {
			this.branch = branch;
		}

		/**
		 * Returns true, if no work item changes have been added to cache. Does not say
		 * anything about anything potentially being in the cache after
		 * {@link #getChanges()} got called
		 */
		public boolean isEmpty() {
			// Stays false after persisting, since persisting does not remove tracked timestamps.
			return allTimestampsWithCount.isEmpty();
		}

		/**
		 * Adds the given changes to the cache.
		 *
		 * @throws IllegalStateException if {@link #freeze()} was already called
		 */
		public synchronized void addChanges(Map<Long, ? extends Collection<? extends WorkItemChange>> changes)
				throws StorageException {
			validateNotFrozen();
			for (Map.Entry<Long, ? extends Collection<? extends WorkItemChange>> change : changes.entrySet()) {
				long timestamp = change.getKey();
				Collection<? extends WorkItemChange> changesForTimestamp = change.getValue();
				// Empty collections are skipped so no timestamp is tracked with a zero count.
				if (changesForTimestamp.isEmpty()) {
					continue;
				}
				if (!allTimestampsWithCount.containsKey(timestamp)) {
					cachedChanges.put(timestamp, new ArrayList<>(changesForTimestamp));
				} else {
					ArrayList<WorkItemChange> target = cachedChanges.get(timestamp);
					if (target == null) {
						// The timestamp was seen before but its list was persisted. The stored
						// list is loaded and counted so the new changes are appended to it rather
						// than replacing it on the next persist.
						target = getPersistedChanges(timestamp);
						cachedChangesSize += target.size();
						cachedChanges.put(timestamp, target);
					}
					target.addAll(changesForTimestamp);
				}
				cachedChangesSize += changesForTimestamp.size();
				allTimestampsWithCount.merge(timestamp, changesForTimestamp.size(), Integer::sum);
			}
			// Checked once per call, so a single large call can push memory above the limit before
			// everything is written out.
			if (cachedChangesSize > MAXIMUM_CACHED_CHANGES) {
				persistCachedChanges();
			}
		}

		/**
		 * Returns suppliers for all cached changes, keyed by timestamp.
		 */
		public synchronized NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> getChanges()
				throws StorageException {
			// Once any timestamp has left memory, the in-memory remainder is also written out.
			// Every supplier then reads through the same load-and-prefetch path, and no entry
			// lives only in the map that prefetching clears.
			if (anythingWasPersisted()) {
				persistCachedChanges();
			}
			NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> result = new TreeMap<>();
			for (long timestamp : allTimestampsWithCount.keySet()) {
				// Each supplier locks the cache, because loading may clear and refill the shared
				// window.
				result.put(timestamp, () -> {
					synchronized (this) {
						List<WorkItemChange> cached = cachedChanges.get(timestamp);
						if (cached != null) {
							// Returns a copy so callers cannot alter cached lists that later
							// persists would write.
							return new ArrayList<>(cached);
						}
						return new ArrayList<>(loadAndPrefetchCache(timestamp));
					}
				});
			}
			return result;
		}

		private boolean anythingWasPersisted() {
			// A timestamp is tracked in allTimestampsWithCount from its first add and is only
			// removed from cachedChanges by persisting or prefetching. A size mismatch therefore
			// means some timestamps exist only in the store.
			return cachedChanges.size() != allTimestampsWithCount.size();
		}

		private List<WorkItemChange> loadAndPrefetchCache(long timestamp) throws StorageException {
			boolean descending = shouldPrefetchDescending(timestamp);

			// Prefetching replaces the whole in-memory window. This is only correct after
			// getChanges has persisted everything, so nothing cleared here is lost.
			cachedChanges.clear();
			cachedChangesSize = 0;

			// prefetch
			List<Long> timestampsToFetch = new ArrayList<>();
			timestampsToFetch.add(timestamp);
			// The requested timestamp is always fetched, even when its own count exceeds
			// MAXIMUM_CACHED_CHANGES. The limit applies only to the extra timestamps. Example:
			// counts 60000, 30000 and 20000 fetch the first two only.
			int elementsToPrefetch = allTimestampsWithCount.get(timestamp);
			for (Map.Entry<Long, Integer> possibleTimestampsToPrefetch : getNextElementsToPrefetch(timestamp,
					descending).entrySet()) {
				// Stops at the first timestamp that would overflow the limit, so the window stays
				// contiguous in the chosen direction.
				if (elementsToPrefetch + possibleTimestampsToPrefetch.getValue() > MAXIMUM_CACHED_CHANGES) {
					break;
				}
				timestampsToFetch.add(possibleTimestampsToPrefetch.getKey());
				elementsToPrefetch += possibleTimestampsToPrefetch.getValue();
			}

			// fetch
			List<ArrayList<WorkItemChange>> persistedChanges = getPersistedChanges(timestampsToFetch);

			// update state
			CollectionUtils.forEach(timestampsToFetch, persistedChanges, (timestamp1, changes) -> {
				cachedChanges.put(timestamp1, changes);
				cachedChangesSize += changes.size();
			});
			return cachedChanges.get(timestamp);
		}

		private NavigableMap<Long, Integer> getNextElementsToPrefetch(long timestamp, boolean descending) {
			NavigableMap<Long, Integer> timestampWithCountForPrefetch = allTimestampsWithCount;
			if (descending) {
				timestampWithCountForPrefetch = allTimestampsWithCount.descendingMap();
			}
			// The request timestamp itself is excluded here because it is already in the fetch
			// list.
			return timestampWithCountForPrefetch.tailMap(timestamp, false);
		}

		private boolean shouldPrefetchDescending(long timestamp) {
			// With a window already loaded, a request below its first key suggests iteration is
			// moving downwards. The first key comes from a HashMap, so it is not necessarily the
			// smallest.
			if (!cachedChanges.isEmpty()) {
				return cachedChanges.keySet().iterator().next() > timestamp;
			}
			// With nothing loaded, the prefetch goes descending only when the requested timestamp
			// is the latest one.
			return allTimestampsWithCount.ceilingEntry(timestamp + 1) == null;
		}

		public synchronized void freeze() {
			frozen = true;
		}

		private void validateNotFrozen() {
			if (frozen) {
				throw new IllegalStateException("Frozen cache cannot be modified anymore");
			}
		}

		private void persistCachedChanges() throws StorageException {
			PairList<byte[], byte[]> keysAndValues = new PairList<>(cachedChanges.size());
			for (Map.Entry<Long, ArrayList<WorkItemChange>> entry : cachedChanges.entrySet()) {
				keysAndValues.add(createKey(entry.getKey()), StorageUtils.serialize(entry.getValue()));
			}
			store.put(keysAndValues);
			cachedChanges.clear();
			cachedChangesSize = 0;
		}

		@SuppressWarnings("unchecked")
		private ArrayList<WorkItemChange> getPersistedChanges(long timestamp) throws StorageException {
			// Only used for timestamps already counted in allTimestampsWithCount, whose list was
			// persisted when it left memory.
			return (ArrayList<WorkItemChange>) StorageUtils.deserialize(store.get(createKey(timestamp)));
		}

		@SuppressWarnings("unchecked")
		private List<ArrayList<WorkItemChange>> getPersistedChanges(List<Long> timestamps) throws StorageException {
			List<byte[]> keys = timestamps.stream()
					.map(this::createKey)
					.toList();
			List<byte[]> values = store.get(keys);
			List<ArrayList<WorkItemChange>> result = new ArrayList<>(values.size());
			for (byte[] value : values) {
				result.add((ArrayList<WorkItemChange>) StorageUtils.deserialize(value));
			}
			return result;
		}

		private byte[] createKey(long timestamp) {
			// Cache entries reuse the commit key format on the cache branch, which lets
			// getAllCommits recognise and exclude them by branch prefix.
			return createCommitKey(new CommitDescriptor(branch, timestamp));
		}
	}
}

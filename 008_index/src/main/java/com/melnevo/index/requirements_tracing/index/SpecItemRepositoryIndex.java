package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Index that stores all changes that happened to the work items of a connector.
 * This does not store retrieved data that changed the work item, but consolidates
 * it to make it easier to work with.
 * <p>
 * This index acts a caching layer inbetween the actual index and the source as it caches changes
 * for further querying and using when there is no way of retrieving the work items,
 * e.g, when an issue is deleted and no longer exists.
 * It also enables caching and querying of previous states of spec items.
 */
@Index(name = SpecItemRepositoryIndex.PLACEHOLDER,
		options = {EStorageOption.COMPRESSED, EStorageOption.ABBREVIATE_STRINGS}, valueClasses = WorkItemChange.class)
public class SpecItemRepositoryIndex
		implements IProjectIndexWithDynamicName, IBranchTimestampRollbackableIndex {
	public static final String PLACEHOLDER = "spec-item-repository-placeholder";
	/** Timestamp of the last transaction that is present in the index. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Long> lastChangeDelegate;
	/** The changes that were done during the given timestamp. */
	private final SimpleCrudIndex<Long, ArrayList<WorkItemChange<SpecItem>>> changesDelegate;
	// Maps each timestamp to the external ids known after the changes at that timestamp.
	private final SimpleCrudIndex<Long, Set<String>> knownIssuesDelegate;
	private String name;

	public SpecItemRepositoryIndex(IStore store) {
		lastChangeDelegate =
				SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "last-changed"),
						ISerializer.forLong());
		changesDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "data"), ISerializer.forLong(),
				ISerializer.forSerializable());

		// Stored ids are abbreviated, so the store must provide the abbreviation capability;
		// without it the constructor fails.
		knownIssuesDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "p"),
				ISerializer.forLong(),
				ISerializer.forSet(ISerializer.forAbbreviatedString(
						store.<IAbbreviationStoreCapability>getCapability(IAbbreviationStoreCapability.class)
								.orElseThrow().abbreviator())));
	}

	/**
	 * Returns the index name (which is determined by the project index) to use for the given connector.
	 */
	public static String getIndexNameForConnector(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	/** Stores the changes that happened at the given timestamp. */
	public void storeChanges(long timestamp, Collection<WorkItemChange<SpecItem>> changes)
			throws StorageException {
		// It should always be monotonically increasing over time
		long headTimestamp = getLastChange().orElse(-1);
		// Equal timestamps are rejected too: with head 100, storing at 100 fails, while 101
		// succeeds. An empty index uses -1, so any non-negative timestamp is accepted.
		if (headTimestamp >= timestamp) {
			throw new IllegalStateException(
					"Cannot insert values at %s as it is before head timestamp (%s)".formatted(timestamp,
							headTimestamp));
		}
		// The changes are copied into an ArrayList because the stored value type is an ArrayList.
		changesDelegate.put(timestamp, new ArrayList<>(changes));
		lastChangeDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE, timestamp);
		// Only the entry for the new timestamp is computed, starting from an empty set when none
		// exists; earlier sets are not carried forward.
		knownIssuesDelegate.compute(timestamp, (l, s) -> {
			if (s == null) {
				s = new HashSet<>();
			}
			for (WorkItemChange<SpecItem> change : changes) {
				switch (change) {
					// The switch is exhaustive because WorkItemChange permits only these two
					// subtypes.
					case WorkItemDeletion<SpecItem> deletion -> s.remove(deletion.getWorkItemId().getExternalId());
					case WorkItemUpdate<SpecItem> update -> s.add(update.getWorkItemId().getExternalId());
				}
			}
			return s;
		});
	}

	/** Returns all changes that happened at the given timestamp. */
	public List<WorkItemChange<SpecItem>> getChanges(long timestamp) throws StorageException {
		// Unknown timestamps yield an empty list instead of an error.
		return changesDelegate.get(timestamp).<List<WorkItemChange<SpecItem>>>map(Function.identity())
				.orElse(Collections.emptyList());
	}

	/**
	 * The set of all known items at a specific timestamp.
	 */
	public Set<String> getKnownItems(long timestamp) throws StorageException {
		return knownIssuesDelegate.get(timestamp).orElse(CollectionUtils.emptySet());
	}

	/** Returns all timestamps where the index has values. */
	public NavigableSet<Long> getAllTimestamps() throws StorageException {
		return new TreeSet<>(changesDelegate.getKeys());
	}

	/**
	 * Only to be used in tests: This method is expensive and returns all items since the
	 * beginning.
	 * <p>
	 * All items at a specific time in the past.
	 */
	@TestOnly
	public Set<SpecItem> getAllItemsAt(long timestamp) throws StorageException {
		// Changes come newest first, so keeping the first change per id keeps the latest one. Ids
		// whose latest change is a deletion are dropped.
		return getChangesUntil(timestamp).collect(
						Collectors.groupingBy(WorkItemChange::getWorkItemId,
								Collectors.collectingAndThen(CollectionUtils.toFirst(), Optional::get))).values().stream()
				.mapMulti((WorkItemChange<SpecItem> change, Consumer<SpecItem> downstream) -> {
					if (change instanceof WorkItemUpdate<SpecItem> i) {
						downstream.accept(i.getUpdatedItem());
					}
				})
				.collect(Collectors.toSet());
	}

	/**
	 * Returns a specific spec item at a given timestamp.
	 */
	public Optional<SpecItem> getSpecItemAt(MelnevoIssueId id, long timestamp)
			throws StorageException {
		// The newest change wins. If it is a deletion, map returns null, which results in an empty
		// Optional.
		return getChangesUntil(timestamp).filter(change -> id.equals(change.getWorkItemId()))
				.findFirst()
				.map(change -> change instanceof WorkItemUpdate<SpecItem> i ? i.getUpdatedItem() : null);
	}

	/**
	 * Returns a stream of all changes up to and including the given timestamp. Changes are emitted
	 * with the newest timestamp first.
	 */
	private IStreamWithException<WorkItemChange<SpecItem>, StorageException> getChangesUntil(
			long timestamp) throws StorageException {
		// Inclusive head set reversed: for timestamps {10, 20, 30} and timestamp 20, the order is
		// 20 then 10.
		return IStreamWithException.wrap(
						getAllTimestamps().headSet(timestamp, true).reversed().stream())
				.withException(StorageException.class)
				.map(this::getChanges)
				.flatMapStream(List::stream);
	}

	public OptionalLong getLastChange() throws StorageException {
		return lastChangeDelegate.get(SimpleCrudIndex.ESingletonKey.INSTANCE).map(OptionalLong::of)
				.orElseGet(OptionalLong::empty);
	}

	@TestOnly
	public void setLastChange(long lastChange) throws StorageException {
		lastChangeDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE, lastChange);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// An empty map means nothing to roll back.
		if (timestampByBranch.isEmpty()) {
			return;
		}
		String connectorId =
				IProjectIndexWithDynamicName.getPrefixFromIndexName(name, PLACEHOLDER);
		String managedBranch = WiaUtils.getWorkItemConnectorBranchName(connectorId);
		// Only the timestamp for this connector's branch applies; rollbacks of other branches
		// leave this index untouched.
		Long rollbackTimestamp = timestampByBranch.get(managedBranch);
		if (rollbackTimestamp == null) {
			return;
		}

		rollbackTo(rollbackTimestamp);
	}

	@TestOnly
	public void performRollback(long rollbackTimestamp) throws StorageException {
		rollbackTo(rollbackTimestamp);
	}

	private void rollbackTo(long rollbackTimestamp) throws StorageException {
		NavigableSet<Long> allTimestamps = getAllTimestamps();
		// Timestamps strictly after the rollback timestamp are deleted; the rollback timestamp
		// itself is kept.
		NavigableSet<Long> toDelete = allTimestamps.tailSet(rollbackTimestamp, false);
		changesDelegate.remove(toDelete);
		knownIssuesDelegate.remove(toDelete);
		// Example: with timestamps {10, 20, 30} and rollback to 25, entry 30 is deleted and the
		// head becomes 20. With rollback to 5, everything is deleted and the head is removed.
		Long newLastChangeTimestamp = allTimestamps.headSet(rollbackTimestamp, true).pollLast();
		if (newLastChangeTimestamp == null) {
			lastChangeDelegate.remove(SimpleCrudIndex.ESingletonKey.INSTANCE);
		} else {
			lastChangeDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE, newLastChangeTimestamp);
		}
	}
}

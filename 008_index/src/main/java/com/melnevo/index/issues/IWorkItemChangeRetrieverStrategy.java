/*
 * Keeps a connector's work items in the index through one of two strategies, chosen by item type.
 * Callers pass changes in a sorted map keyed by timestamp, and each value is a supplier, so a
 * change list is loaded only when the loop reaches it. The Issues strategy folds changes into
 * bounded batches and writes current state and history to its two indexes. The SpecItems strategy
 * drops entries dated before its minimum timestamp and stores the rest under strictly increasing
 * timestamps. It returns one scheduling action per stored commit, each commit chained to the
 * previous one on the connector's branch.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.TestOnly;

/**
 * Abstraction over the storage strategy for different {@link MelnevoIssue}
 * types.
 */
public sealed interface IWorkItemChangeRetrieverStrategy<T extends MelnevoIssue>
		permits IWorkItemChangeRetrieverStrategy.Issues, IWorkItemChangeRetrieverStrategy.SpecItems {

	/**
	 * Given a collection of {@link MelnevoIssueId MelnevoIssueIds} returns
	 * the ids that are unknown to this system.
	 */
	default Set<MelnevoIssueId> filterToUnknown(Collection<MelnevoIssueId> ids) throws StorageException {
		// getAllKnownIds is queried on every call, so both default methods compare against the
		// index as it stands at that moment.
		return CollectionUtils.differenceSet(ids, getAllKnownIds());
	}

	/**
	 * Given a collection of {@link MelnevoIssueId MelnevoIssueIds} returns
	 * the ids that are already contained in this system.
	 */
	default Set<MelnevoIssueId> getContainedIds(Collection<MelnevoIssueId> ids) throws StorageException {
		return CollectionUtils.intersectionSet(ids, getAllKnownIds());
	}

	/**
	 * Returns the set of all ids for the connector.
	 */
	Set<MelnevoIssueId> getAllKnownIds() throws StorageException;

	/**
	 * Returns the last indexed timestamp for the provided connector.
	 */
	OptionalLong getLastChange() throws StorageException;

	/**
	 * Adds the given additional fields to the field type mapping of the history
	 * index.
	 */
	void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping);

	/**
	 * Applies the given work item updates to the index.
	 * 
	 * @param changesPerCommit
	 *            All changes for the work items of the given connector. Each
	 *            entry is a supplier to be able to provide the data lazily.
	 * @throws StorageException
	 *             if the update fails.
	 */
	Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> updateWorkItemIndex(
			NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> changesPerCommit)
			throws StorageException;

	/**
	 * Strategy to store {@link MelnevoIssue MelnevoIssues} coming from an
	 * issue connector.
	 */
	final class Issues implements IWorkItemChangeRetrieverStrategy<MelnevoIssue> {

		private static final Logger LOGGER = LogManager.getLogger();

		/**
		 * Set by parameter injection and left null by the no-args constructor until then; every
		 * index query in this class is scoped to it.
		 */
		@StepParameter("connector-id")
		private String connectorId;

		@IndexAccess(EIndexAccessMode.READ_WRITE)
		private IssueIndex issueIndex;

		@IndexAccess(EIndexAccessMode.READ_WRITE)
		private IssueHistoryIndex issueHistoryIndex;

		/** Step needs this no-args constructor. */
		public Issues() {
			// Empty because step
		}

		/** Constructor for testing purposes. */
		@TestOnly
		public Issues(String connectorId, IssueIndex issueIndex, IssueHistoryIndex issueHistoryIndex) {
			this.connectorId = connectorId;
			this.issueIndex = issueIndex;
			this.issueHistoryIndex = issueHistoryIndex;
		}

		@Override
		public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
			// Mappings go to the history index only; the current-state issue index is not touched.
			issueHistoryIndex.getDescriber().addFieldTypeMappings(fieldTypeMapping);
		}

		@Override
		public Set<MelnevoIssueId> getAllKnownIds() throws StorageException {
			// Copies the keys into a new HashSet, which the default filter methods then compare
			// against.
			return new HashSet<>(issueIndex.getAllKeysForConnector(connectorId));
		}

		@Override
		public OptionalLong getLastChange() throws StorageException {
			return issueIndex.getLastChange(connectorId);
		}

		@Override
		public Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> updateWorkItemIndex(
				NavigableMap<Long, SupplierWithException<List<WorkItemChange<MelnevoIssue>>, StorageException>> changesPerCommit)
				throws StorageException {
			// A NavigableMap iterates its entries in ascending timestamp order, so within a batch
			// a later change to an id overrides an earlier one.
			Iterator<Entry<Long, SupplierWithException<List<WorkItemChange<MelnevoIssue>>, StorageException>>> itemUpdatesIterator = changesPerCommit
					.entrySet().iterator();

			// Each pass drains one batch from the shared iterator and writes it fully before any
			// supplier of the next batch is called.
			while (itemUpdatesIterator.hasNext()) {

				// The store and delete collections are kept disjoint per id, so the last change in
				// the batch decides the outcome: A updated at 5 and then deleted at 7 ends up only
				// in itemsToDelete, while history keeps both events.
				Map<MelnevoIssueId, MelnevoIssue> itemsToStore = new HashMap<>();
				Set<MelnevoIssueId> itemsToDelete = new HashSet<>();
				PairList<Long, MelnevoIssue> historyEntries = new PairList<>();
				Map<Long, List<MelnevoIssueId>> historyDeletions = new HashMap<>();
				fillWithNextChangeBatch(itemUpdatesIterator, itemsToStore, itemsToDelete, historyEntries,
						historyDeletions);

				// Because the two collections never share an id, storing before removing cannot
				// undo an item from the same batch.
				issueIndex.setIssues(itemsToStore.values());
				issueIndex.removeIssues(itemsToDelete);
				issueHistoryIndex.store(historyEntries);
				// Deletions are grouped by timestamp, so each remove call marks a list of ids as
				// deleted at one moment.
				for (Entry<Long, List<MelnevoIssueId>> entry : historyDeletions.entrySet()) {
					issueHistoryIndex.remove(entry.getValue(), entry.getKey());
				}
			}
			// This runs only after every batch is written; the map must not be empty, because
			// lastKey throws NoSuchElementException on an empty map.
			issueIndex.setLastChange(connectorId, changesPerCommit.lastKey());

			// Post step actions are currently not supported for #Issues.
			return Collections.emptyList();
		}

		/**
		 * Takes whole commits off the iterator until the running change count reaches the limit,
		 * so a commit is never split across batches.
		 */
		private static void fillWithNextChangeBatch(
				Iterator<Entry<Long, SupplierWithException<List<WorkItemChange<MelnevoIssue>>, StorageException>>> itemUpdatesIterator,
				Map<MelnevoIssueId, MelnevoIssue> itemsToStore, Set<MelnevoIssueId> itemsToDelete,
				PairList<Long, MelnevoIssue> historyEntries, Map<Long, List<MelnevoIssueId>> historyDeletions)
				throws StorageException {
			int changeCount = 0;
			int maxChangeCount = 100_000;

			// The limit is checked before each commit is read, so a batch can overshoot it:
			// commits of 60,000 and 50,000 changes form one batch of 110,000, and the next commit
			// starts a new batch.
			while (itemUpdatesIterator.hasNext() && changeCount < maxChangeCount) {
				Entry<Long, SupplierWithException<List<WorkItemChange<MelnevoIssue>>, StorageException>> entry = itemUpdatesIterator
						.next();

				long timestamp = entry.getKey();
				// The supplier runs here, so a loading failure surfaces at this point as a
				// StorageException.
				List<WorkItemChange<MelnevoIssue>> changes = entry.getValue().get();
				changeCount += changes.size();
				IssueTrackerContentUpdaterBase.GroupedWorkItemChanges<MelnevoIssue> groupedWorkItemChanges = IssueTrackerContentUpdaterBase
						.groupChangesIntoUpdatesAndDeletions(changes);
				for (MelnevoIssue updatedItem : groupedWorkItemChanges.updatedItems()) {
					LOGGER.atTrace().log("Updated item {} at timestamp: {}", updatedItem.getId(), timestamp);
					// An update that follows an earlier deletion in the same batch cancels that
					// pending deletion.
					itemsToDelete.remove(updatedItem.getId());
					itemsToStore.put(updatedItem.getId(), updatedItem);
					// Every update is kept in history under its own timestamp, even when a later
					// change in the batch replaces the stored state.
					historyEntries.add(timestamp, updatedItem);
				}
				for (MelnevoIssueId deletedItemId : groupedWorkItemChanges.deletedItemIds()) {
					LOGGER.atTrace().log("Deleted item {} at timestamp: {}", deletedItemId.getInternalId(), timestamp);
					// A deletion after an earlier update in the same batch drops that pending
					// store.
					itemsToStore.remove(deletedItemId);
					itemsToDelete.add(deletedItemId);
					historyDeletions.computeIfAbsent(timestamp, ignored -> new ArrayList<>()).add(deletedItemId);
				}
			}
		}
	}

	/**
	 * Stores spec items in a repository index keyed by timestamp and records each stored change
	 * set as a commit on the branch derived from the connector id.
	 */
	final class SpecItems implements IWorkItemChangeRetrieverStrategy<SpecItem> {

		private static final Logger LOGGER = LogManager.getLogger();

		@StepParameter("connector-id")
		private String connectorId;

		/**
		 * Lower bound for accepted change timestamps; it stays 0 when the optional parameter is
		 * absent, which leaves the last-change bound as the only one in effect.
		 */
		@StepParameter(value = "initial-timestamp", optional = true)
		private long initialTimestamp = 0L;

		@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
		private SpecItemRepositoryIndex specItemRepositoryIndex;

		@IndexAccess(EIndexAccessMode.READ_WRITE)
		private SpecItemHistoryIndex historyIndex;

		@IndexAccess(EIndexAccessMode.READ_ONLY)
		private CommitDescriptorIndex commitDescriptorIndex;

		/**
		 * Derived from connectorId by init rather than injected, and null until init runs.
		 */
		private String branchName;

		/** Step needs this no-args constructor. */
		public SpecItems() {
			// Empty because step
		}

		/** Limited constructor for testing purposes. */
		@TestOnly
		public SpecItems(String connectorId, long initialTimestamp,
				SpecItemRepositoryIndex specItemRepositoryIndex, SpecItemHistoryIndex historyIndex,
				CommitDescriptorIndex commitDescriptorIndex) {
			this.connectorId = connectorId;
			this.initialTimestamp = initialTimestamp;
			this.specItemRepositoryIndex = specItemRepositoryIndex;
			this.historyIndex = historyIndex;
			this.commitDescriptorIndex = commitDescriptorIndex;
			// The test constructor has no injection step, so it calls init itself to set the
			// branch name.
			init();
		}

		/**
		 * Runs after parameter injection, because only then is connectorId available.
		 */
		@PostStepParameterInjection
		private void init() {
			branchName = SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connectorId);
		}

		@Override
		public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
			historyIndex.getDescriber().addFieldTypeMappings(fieldTypeMapping);
		}

		@Override
		public Set<MelnevoIssueId> getAllKnownIds() throws StorageException {
			// Each external id is paired with this connector's id, so the result can be compared
			// with the ids passed to the default filter methods.
			return getKnownExternalIds().stream().map(externalId -> new MelnevoIssueId(connectorId, externalId))
					.collect(Collectors.toSet());
		}

		private Set<String> getKnownExternalIds() throws StorageException {
			// The known-item query needs a point in time; with no stored change nothing is known
			// yet, so the empty set is returned.
			OptionalLong lastChange = getLastChange();
			if (lastChange.isEmpty()) {
				return CollectionUtils.emptySet();
			}
			return specItemRepositoryIndex.getKnownItems(lastChange.getAsLong());
		}

		@Override
		public OptionalLong getLastChange() throws StorageException {
			return specItemRepositoryIndex.getLastChange();
		}

		/** Returns the last known state of the provided item. */
		public Optional<SpecItem> getLastItem(MelnevoIssueId id) throws StorageException {
			// MAX time does always return the last item.
			return specItemRepositoryIndex.getSpecItemAt(id, Long.MAX_VALUE);
		}

		@Override
		public Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> updateWorkItemIndex(
				NavigableMap<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> changesPerCommit)
				throws StorageException {
			// Stale entries are dropped first; if every entry is stale, nothing is stored and no
			// actions are returned.
			changesPerCommit = handleTimestampsBeforeLastChange(changesPerCommit);
			if (changesPerCommit.isEmpty()) {
				return Collections.emptyList();
			}
			// Sized for one scheduling action per remaining commit.
			List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> schedulingHints = new ArrayList<>(
					changesPerCommit.size());

			// Changes dated at or before the current head of the branch (or the last
			// stored change) get their commit timestamp shifted after it, so the branch
			// is not rolled back.
			long committedHeadTimestamp = commitDescriptorIndex.getLatestCommitForBranch(branchName)
					.map(ParentedCommitDescriptor::getCommit).map(CommitDescriptor::getTimestamp).orElse(-1L);
			// The previous timestamp gets overwritten during the loop below.
			long previousTimestamp = Math.max(committedHeadTimestamp, getLastChange().orElse(-1L));
			// With no head commit and no stored change, previousTimestamp stays -1 and the first
			// commit gets no parents.
			List<CommitDescriptor> parents = Collections.emptyList();
			if (previousTimestamp >= 0) {
				// Base parents, everything else is a single-parent chain
				parents = List.of(createCommit(previousTimestamp));
			}
			for (Entry<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> commitWithChanges : changesPerCommit
					.entrySet()) {
				// Forces each timestamp to be strictly greater than the previous one. For example,
				// with branch head 2000 and keys 1001 and 1005, the commits land at 2001 and 2002,
				// while a key of 3000 would keep its value.
				long timestamp = Math.max(commitWithChanges.getKey(), previousTimestamp + 1);
				if (timestamp != commitWithChanges.getKey()) {
					LOGGER.debug("Shifting spec-item change dated {} to {} (at/before branch head {})",
							commitWithChanges.getKey(), timestamp, previousTimestamp);
				}

				// The supplier is called here, so changes are loaded one commit at a time, and the
				// data is stored before the action that refers to it is created.
				specItemRepositoryIndex.storeChanges(timestamp, commitWithChanges.getValue().get());
				// The parent is the previous commit from this loop, or the base commit for the
				// first entry.
				ParentedCommitDescriptor commit = new ParentedCommitDescriptor(createCommit(timestamp), parents);
				// One action per commit, carrying the persister class, the connector id and the
				// commit.
				schedulingHints.add(new IPostTriggerAction.ScheduleChangePersisterWith(SpecItemChangePersister.class,
						connectorId, commit));
				// The next commit is chained onto this one, forming a single-parent line.
				parents = List.of(commit.getCommit());
				previousTimestamp = timestamp;
			}
			return schedulingHints;
		}

		private CommitDescriptor createCommit(long timestamp) {
			// A commit is described only by branch name and timestamp.
			return new CommitDescriptor(branchName, timestamp);
		}

		private NavigableMap<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> handleTimestampsBeforeLastChange(
				NavigableMap<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> changesPerCommit)
				throws StorageException {
			// With no stored change, orElse(0) + 1 gives 1, so only timestamps of 1 or more pass;
			// with last change 1000 and initial timestamp 0, the bound is 1001.
			long minimumTimestamp = Math.max(getLastChange().orElse(0) + 1, initialTimestamp);
			// headSet excludes the bound itself; continuing the example, keys 990 and 1000 are
			// flagged, while 1001 is kept.
			Set<Long> illegalTimestamps = changesPerCommit.navigableKeySet().headSet(minimumTimestamp);
			if (illegalTimestamps.isEmpty()) {
				// The caller's map is returned as it is when nothing needs to be dropped.
				return changesPerCommit;
			}
			LOGGER.warn(
					"Got {} changes that happened before the minimum timestamp ({}). To avoid rollbacks, they will be ignored: {}",
					illegalTimestamps.size(), minimumTimestamp, illegalTimestamps);
			// tailMap includes the bound, and copying it into a new TreeMap returns a separate map
			// rather than a view of the caller's map.
			return new TreeMap<>(changesPerCommit.tailMap(minimumTimestamp));
		}
	}

}

package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.jspecify.annotations.NullMarked;

/**
 * Tracks revisions whose scans are waiting for a set of change retrievers' artifacts.
 * <p>
 * There are three partially overlapping sets of revisions. The first set is tracked by the
 * {@link #waitingScansByRevision}. The second set is tracked by {@link #readyRevisionsByTrigger}. The third set is
 * tracked by {@link #contentAvailableRevisionsByCommit}.
 */
@NullMarked
@Index(name = DeferredArtifactsIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class DeferredArtifactsIndex extends IndexBase implements IProjectIndex, ICommitRollbackableIndex {

	protected static final String INDEX_NAME = "deferred-revisions";

	/**
	 * Tracks revisions whose status of the content download is unknown, together with the set of scans that wait for
	 * the revision's content to become available.
	 */
	private final ValueIndex<HashSet<TriggerId<? extends ChangeRetrieverAnalysisStep>>> waitingScansByRevision;

	/**
	 * Tracks revisions whose content is available and that can, thus, enable a new scan to be scheduled.
	 */
	private final SimpleCrudIndex<TriggerId<? extends ChangeRetrieverAnalysisStep>, Set<String>> readyRevisionsByTrigger;

	/**
	 * Tracks which scheduling commits correspond to the revisions with contents stored. This is used for rollbacks
	 * which only operate on commits
	 */
	private final SimpleCrudIndex<CommitDescriptor, Set<String>> contentAvailableRevisionsByCommit;

	/** Creates a new index. */
	public DeferredArtifactsIndex(IStore store) {
		super(store, false);
		waitingScansByRevision = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "waiting"));
		readyRevisionsByTrigger = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "ready"),
				TriggerId.stringSerializer(ChangeRetrieverAnalysisStep.class).andThen(ISerializer.forString()),
				ISerializer.forSet(ISerializer.forString())
		);
		contentAvailableRevisionsByCommit = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "revisions"), ICommitDescriptorSerializer.BranchTimestamp.COMPACT,
				ISerializer.forSet(ISerializer.forString())
		);
	}

	/** Opens the index for the given project. */
	public static DeferredArtifactsIndex open(
			IndexLayer indexLayer, IProjectId projectId
	) throws StorageException {
		// Maintenance projects get an in-memory store, so their deferred state is lost on restart.
		if (SchedulingConstants.isMaintenance(projectId)) {
			// during maintenance an in-memory index is used
			return new DeferredArtifactsIndex(new InMemoryStore());
		}
		return indexLayer.openNonHistorizedProjectIndex(DeferredArtifactsIndex.class, projectId);
	}

	/** Registers a list of revisions that can only be scanned once the content of these revisions is available. */
	public void registerDeferredScans(
			TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever, Set<String> revisions
	) throws StorageException {

		// One lock covers all revisions plus the ready-set cleanup, so readers never see a
		// partially registered batch.
		runLocked(INDEX_NAME, () -> {
			for (String revision : revisions) {
				registerDeferredScan(revision, changeRetriever);
			}
			// Re-registering a revision as waiting drops it from this trigger's ready set, so a
			// revision is never both waiting and ready for the same trigger.
			removeReadyRevisions(changeRetriever, revisions);
		});
	}

	private void registerDeferredScan(
			String revision, TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever
	) throws StorageException {

		// A revision with no stored entry starts from an empty set, so the first registration
		// creates the entry.
		HashSet<TriggerId<? extends ChangeRetrieverAnalysisStep>> scans = loadDeferredScans(revision);
		scans.add(changeRetriever);
		waitingScansByRevision.setValue(revision, scans);
	}

	/**
	 * Tells the index that the status of these revisions is now known. Returns the triggers for all change retrievers
	 * that were waiting for any of these revisions.
	 */
	public Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> registerKnownRevisions(Set<String> revisions) throws StorageException {
		return computeLocked(INDEX_NAME, () -> registerKnownRevisionsLocked(revisions));
	}

	private Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> registerKnownRevisionsLocked(Set<String> revisions) throws StorageException {
		// Only revisions that have waiting scans come back, so unknown revisions are ignored and
		// never become ready.
		Map<String, HashSet<TriggerId<? extends ChangeRetrieverAnalysisStep>>> waitingTriggersByRevision = waitingScansByRevision.getValuesByKeys(
				revisions);

		// Group the now-known revisions by the change retriever waiting for them
		Map<TriggerId<? extends ChangeRetrieverAnalysisStep>, Set<String>> readyTriggers = computeReadyTriggers(
				waitingTriggersByRevision);

		// Union-merging keeps revisions already ready for a trigger; for example, ready {a} plus
		// newly known {b} gives {a, b}.
		readyRevisionsByTrigger.merge(readyTriggers, CollectionUtils::unionSet);

		// Only the revisions actually found are removed, after they were copied to the ready sets.
		waitingScansByRevision.removeValues(waitingTriggersByRevision.keySet());

		// Each trigger appears once even if it waited on several revisions; empty input yields an
		// empty set.
		return readyTriggers.keySet();
	}

	/**
	 * Inverts revision to triggers into trigger to revisions; for example, r1 to {T1, T2} and r2
	 * to {T1} gives T1 to {r1, r2} and T2 to {r1}.
	 */
	private static Map<TriggerId<? extends ChangeRetrieverAnalysisStep>, Set<String>> computeReadyTriggers(
			Map<String, ? extends Set<TriggerId<? extends ChangeRetrieverAnalysisStep>>> waitingTriggersByRevision
	) {
		Map<TriggerId<? extends ChangeRetrieverAnalysisStep>, Set<String>> readyTriggers = new HashMap<>();
		for (var entry : waitingTriggersByRevision.entrySet()) {
			String revision = entry.getKey();
			Set<TriggerId<? extends ChangeRetrieverAnalysisStep>> waitingTriggers = entry.getValue();

			waitingTriggers
					.forEach(waitingTrigger -> readyTriggers.computeIfAbsent(waitingTrigger, id -> new HashSet<>())
							.add(revision));
		}
		return readyTriggers;
	}

	/** Registers that the content for the revision is available. */
	public void registerContentAvailable(
			String revision, CommitDescriptor schedulingCommitDescriptor
	) throws StorageException {

		runLocked(INDEX_NAME, () -> {
			// Merging with union lets several revisions share one scheduling commit without
			// overwriting each other.
			contentAvailableRevisionsByCommit
					.merge(schedulingCommitDescriptor, Set.of(revision), CollectionUtils::unionSet);
		});
	}

	/** Registers that the contents for the revisions are available with their scheduling commit. */
	public void registerContentAvailable(Map<String, CommitDescriptor> revisionsWithSchedulingCommits) throws StorageException {
		runLocked(INDEX_NAME, () -> {
			// Groups by commit so each commit is merged once; for example, r1 to c and r2 to c
			// becomes c to {r1, r2}.
			Map<CommitDescriptor, Set<String>> revisionsByCommit = revisionsWithSchedulingCommits.entrySet().stream()
					.collect(Collectors.groupingBy(
							Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toSet())
					));
			contentAvailableRevisionsByCommit.merge(revisionsByCommit, CollectionUtils::unionSet);
		});
	}

	/** Returns all waiting scans by revision. */
	public SetMap<String, TriggerId<? extends ChangeRetrieverAnalysisStep>> getAllWaitingScans() throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			SetMap<String, TriggerId<? extends ChangeRetrieverAnalysisStep>> result = new SetMap<>();
			for (String revision : waitingScansByRevision.getAllKeys()) {
				result.addAll(revision, loadDeferredScans(revision));
			}
			return result;
		});
	}

	private HashSet<TriggerId<? extends ChangeRetrieverAnalysisStep>> loadDeferredScans(String revision) throws StorageException {
		return Objects.requireNonNullElseGet(waitingScansByRevision.getValue(revision), HashSet::new);
	}

	/** Returns the ready revisions of the given trigger. */
	public Set<String> getReadyRevisions(
			TriggerId<? extends ChangeRetrieverAnalysisStep> trigger
	) throws StorageException {
		return computeLocked(INDEX_NAME, () -> readyRevisionsByTrigger.get(trigger)).orElse(Collections.emptySet());
	}

	/** Removes the given revisions from the ready revisions of the trigger. */
	public void removeReadyRevisions(
			TriggerId<? extends ChangeRetrieverAnalysisStep> trigger, Collection<String> revisions
	) throws StorageException {
		// Returning null deletes the entry, so a trigger never keeps an empty ready set, and an
		// absent trigger stays absent.
		runLocked(INDEX_NAME, () -> readyRevisionsByTrigger.compute(trigger, (id, existing) -> {
			if (existing == null) {
				return null;
			}
			existing.removeAll(revisions);
			if (existing.isEmpty()) {
				return null;
			}
			return existing;
		}));
	}

	/**
	 * Returns the revisions from the content availability cache. This set can be out-dated around commit rollbacks. Use
	 * with caution!
	 */
	public Set<String> getRevisionsWithContent() throws StorageException {
		// Flattens all per-commit sets, so a revision stored under two commits is listed once.
		return computeLocked(INDEX_NAME,
				() -> contentAvailableRevisionsByCommit.getEntries().getSecondList().stream().flatMap(Set::stream)
						.collect(Collectors.toSet()));
	}

	@Override
	public void performRollback(
			SequencedSet<CommitDescriptor> commits, UUID rollbackId
	) throws StorageException {
		// Only the content-availability partition follows commit rollbacks; waiting and ready
		// entries are left unchanged.
		runLocked(INDEX_NAME, () -> contentAvailableRevisionsByCommit.remove(commits));
	}
}

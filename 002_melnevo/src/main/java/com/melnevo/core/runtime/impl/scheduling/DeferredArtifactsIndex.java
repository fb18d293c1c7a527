package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Keeps track of revisions that have been scanned but whose upload is deferred until we can be certain that
 * no more data arrives for them via a different source, and that general consistency is reached.
 */
@NullMarked
@Index(name = DeferredArtifactsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK },
		valueClasses = DeferredArtifactsIndex.ChangeRetrieverScan.class)
public class DeferredArtifactsIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	protected static final String INDEX_NAME = "deferred-revisions";

	/**
	 * Maps temporarily deferred new revisions to a set of change retriever ids and modified paths that were
	 * determined for them.
	 */
	private final ValueIndex<HashSet<ChangeRetrieverScan>> waitingScansByRevision;
	/**
	 * Maps set of modified paths that are <i>not</i> temporarily deferred by connector id.
	 */
	private final ValueIndex<HashSet<String>> readyPathsByConnectorId;

	/**
	 * Constructor
	 *
	 * @param projectStore
	 *         The project store to persist data in.
	 */
	public DeferredArtifactsIndex(IStore projectStore) {
		// Both value indexes use separate partitions of the same project store, so revision keys
		// and connector-id keys do not collide.
		super(projectStore, false);
		this.waitingScansByRevision = ValueIndex
				.forSerializable(new DelegatingPartitionStore(projectStore, "waiting"));
		this.readyPathsByConnectorId = ValueIndex.forSerializable(new DelegatingPartitionStore(projectStore, "ready"));
	}

	/** Registers a new revision that shall be temporarily deferred. */
	public void registerDeferredScans(String changeRetrieverName, String connectorId, ArtifactPathsByRevision paths)
			throws StorageException {
		// The loads and writes for all revisions run under one lock on the index name, so
		// concurrent registrations cannot lose each other's scans.
		runLocked(INDEX_NAME, () -> {
			for (String revision : paths.getRevisions()) {
				Set<String> revisionPaths = paths.getPathsForRevision(revision);
				registerDeferredScan(revision, new ChangeRetrieverScan(changeRetrieverName, connectorId, revisionPaths));
			}
		});
	}

	private void registerDeferredScan(String revision, ChangeRetrieverScan scan) throws StorageException {
		// This is a read-modify-write. Calling it without holding the index lock could overwrite
		// scans that were added at the same time.
		HashSet<ChangeRetrieverScan> scans = loadDeferredScans(revision);
		// Scans are record values in a set, so registering an identical scan twice stores it only
		// once.
		scans.add(scan);
		waitingScansByRevision.setValue(revision, scans);
	}

	/**
	 * Completes the given revision: its waiting scans are removed and their paths are added to the ready paths
	 * of their connector ids. The return value is the set of names of the change retrievers that scanned the
	 * revision, or an empty set if there were no waiting scans for it.
	 */
	public Set<String> completeRevision(String revision) throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			Set<ChangeRetrieverScan> scans = loadDeferredScans(revision);
			// A revision that is not registered, or was completed already, returns an empty set
			// and changes nothing in the store.
			if (scans.isEmpty()) {
				return Collections.emptySet();
			}
			// The waiting entry is removed before the paths move to the ready store; both steps
			// happen inside the same lock.
			waitingScansByRevision.removeValue(revision);

			Map<String, Set<String>> pathsByConnectorId = groupPathsByConnectorId(scans);
			addNewPathsToReadyStore(pathsByConnectorId);

			return extractChangeRetrieverNames(scans);
		});
	}

	private static Set<String> extractChangeRetrieverNames(Set<ChangeRetrieverScan> scans) {
		return CollectionUtils.mapToSet(scans, ChangeRetrieverScan::changeRetrieverName);
	}

	private static Map<String, Set<String>> groupPathsByConnectorId(Set<ChangeRetrieverScan> scans) {
		// Scans from different change retrievers that share a connector id are combined into a
		// single path set.
		return scans.stream().collect(Collectors.groupingBy(ChangeRetrieverScan::connectorId,
				Collectors.flatMapping(scan -> scan.paths().stream(), Collectors.toCollection(HashSet::new))));
	}

	/** @return All currently registered deferred scans. */
	public SetMap<String, ChangeRetrieverScan> getAllWaitingScans() throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			SetMap<String, ChangeRetrieverScan> result = new SetMap<>();
			for (String revision : waitingScansByRevision.getAllKeys()) {
				result.addAll(revision, loadDeferredScans(revision));
			}
			return result;
		});
	}

	/** @return All currently ready paths by connector id. */
	public SetMap<String, String> getAllReadyPaths() throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			SetMap<String, String> result = new SetMap<>();
			for (String connectorId : readyPathsByConnectorId.getAllKeys()) {
				result.addAll(connectorId, loadReadyPaths(connectorId));
			}
			return result;
		});
	}

	/**
	 * Returns ready paths for a connector id, and then removes them. I.e. the next time, it is called, only
	 * new paths will be returned.
	 */
	public Set<String> getAndClearReadyPaths(String connectorId) throws StorageException {
		return computeLocked(INDEX_NAME, () -> {
			Set<String> readyPaths = loadReadyPaths(connectorId);
			// A value is removed only when something was stored, so an empty result does not write
			// to the store.
			if (!readyPaths.isEmpty()) {
				readyPathsByConnectorId.removeValue(connectorId);
			}
			return readyPaths;
		});
	}

	/** Complete the scans (i.e. mark them as ready to upload trend data) */
	private void addNewPathsToReadyStore(Map<String, Set<String>> pathsByConnectorId) throws StorageException {
		PairList<String, HashSet<String>> pathsToWrite = new PairList<>();
		for (Map.Entry<String, Set<String>> pathByConnectorId : pathsByConnectorId.entrySet()) {
			String connectorId = pathByConnectorId.getKey();
			// This copies the new paths and adds the paths that are already ready, so earlier
			// paths that were not yet fetched are kept rather than overwritten.
			HashSet<String> paths = new HashSet<>(pathByConnectorId.getValue());
			paths.addAll(loadReadyPaths(connectorId));
			pathsToWrite.add(connectorId, paths);
		}
		readyPathsByConnectorId.setValues(pathsToWrite);
	}

	private HashSet<ChangeRetrieverScan> loadDeferredScans(String revision) throws StorageException {
		return Objects.requireNonNullElseGet(waitingScansByRevision.getValue(revision), HashSet::new);
	}

	private HashSet<String> loadReadyPaths(String connectorId) throws StorageException {
		return Objects.requireNonNullElseGet(readyPathsByConnectorId.getValue(connectorId), HashSet::new);
	}

	/** Represents a scan of a change retriever whose paths are deferred until its revision is completed. */
	@IndexValueClass
	public record ChangeRetrieverScan(
			String changeRetrieverName, String connectorId, Set<String> paths
	) implements Serializable {

		private static final long serialVersionUID = 1L;

		public ChangeRetrieverScan(String changeRetrieverName, String connectorId, Set<String> paths) {
			this.changeRetrieverName = changeRetrieverName;
			this.connectorId = connectorId;
			// The paths are copied into a HashSet, so the record is serializable and is not
			// affected by later changes to the caller's set.
			this.paths = new HashSet<>(paths);
		}
	}

}

/*
 * Keeps TrackedFinding objects in a branched, compressed value index keyed by finding ID, with all
 * storage going through a ValueIndex built from the finding serializer. Callers write with
 * insertOrUpdateFindings and removeFindings and read single, batched or all findings.
 * updateFindingProperties looks up the stored versions of the given findings in one batch and lets
 * a caller-supplied function copy data from each stored finding into the matching given object.
 * updateDeathCommits uses it to carry over death commits, and the delegate is the only state.
 */
package com.melnevo.index.tracking.index;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stores {@link TrackedFinding}s by their finding ID.
 */
@Index(name = TrackedFindingsByIdIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED})
public class TrackedFindingsByIdIndex implements IProjectIndex {

	public static final String INDEX_NAME = "tracked-findings-by-id";

	private final ValueIndex<TrackedFinding> delegate;

	public TrackedFindingsByIdIndex(IStore store) {

		delegate = ValueIndex.of(store, FindingSerializationUtils.FINDING_SERIALIZER);
	}

	public void insertOrUpdateFindings(Collection<TrackedFinding> findings) throws StorageException {
		PairList<String, TrackedFinding> keysValues = new PairList<>();
		for (TrackedFinding finding : findings) {
			keysValues.add(finding.getId(), finding);
		}
		delegate.setValues(keysValues);
	}

	public <T extends TrackedFinding> void updateDeathCommits(Collection<T> trackedFindings)
			throws StorageException {
		// The stored finding is the second argument, so a given finding takes the stored death
		// commit only when the stored one has one; a null stored death commit leaves the given
		// value as it was.
		updateFindingProperties(trackedFindings, TrackedFindingsByIdIndex::updateDeathCommitIfSet);
	}

	/** Updates the DeathCommit for the given finding if set */
	public static void updateDeathCommitIfSet(TrackedFinding oldFinding,
											  TrackedFinding currentFinding) {
		if (currentFinding.getDeathCommit() != null) {
			oldFinding.setDeathCommit(currentFinding.getDeathCommit());
		}
	}

	/**
	 * Updates properties of all findings provided based on the data currently stored in the index
	 */
	public <T extends TrackedFinding> void updateFindingProperties(Collection<T> trackedFindings,
																   BiConsumer<T, TrackedFinding> updateFunction)
			throws StorageException {
		// A null or empty collection returns before any storage read.
		if (CollectionUtils.isNullOrEmpty(trackedFindings)) {
			return;
		}

		// Nulls are dropped and IDs deduplicated so each ID is fetched once; for example, findings
		// with IDs a, a and b fetch only [a, b].
		List<String> findingIds = trackedFindings.stream().filter(Objects::nonNull).map(TrackedFinding::getId)
				.distinct().collect(Collectors.toList());
		Map<String, TrackedFinding> currentFindingsById = new HashMap<>();
		for (TrackedFinding finding : delegate.getValues(findingIds)) {
			// A null entry means no finding is stored for that ID, so it gets no map entry and the
			// matching given findings are left untouched below.
			if (finding == null) {
				continue;
			}
			currentFindingsById.put(finding.getId(), finding);
		}

		// The caller's objects are changed in place, and several given findings with the same ID
		// are all updated from the same stored finding.
		trackedFindings.stream().filter(Objects::nonNull).forEach(oldFinding -> {
			TrackedFinding currentFinding = currentFindingsById.get(oldFinding.getId());
			if (currentFinding != null) {
				updateFunction.accept(oldFinding, currentFinding);
			}
		});
	}

	public @Nullable TrackedFinding getFinding(@NonNull String findingId) throws StorageException {
		return delegate.getValue(findingId);
	}

	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds) throws StorageException {
		return delegate.getValues(findingIds);
	}

	public void removeFindings(Collection<String> findingIds) throws StorageException {
		delegate.removeValues(findingIds);
	}

	/**
	 * May be slow.
	 */
	public List<TrackedFinding> getAllFindings() throws StorageException {
		// Reads every key-value pair and returns only the values, so the cost grows with the size
		// of the index.
		return delegate.getAllEntries().getSecondList();
	}

	/**
	 * Should be fast, but might still get slow if the index is too large.
	 */
	public List<String> getAllFindingIds() throws StorageException {
		return delegate.getAllKeys();
	}
}

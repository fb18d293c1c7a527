package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores finding infos identified by their id.
 * <br>
 * If two findings with the same id are inserted, the last one overrides the previous one.
 */
@Index(name = TrackedFindingsByIdIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TrackedFindingsByIdIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tracked-findings-by-id";

	/** Serializer to store findings as a blob. */
	private static final ISerializer<TrackedFinding, byte[]> SERIALIZER = new ISerializer<TrackedFinding, byte[]>() {

		// The stream is flushed before the buffer is read, so all bytes written through the
		// DataOutputStream are included.
		@Override
		public byte @NonNull [] serialize(@NonNull TrackedFinding value) throws StorageException {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				 DataOutputStream dos = new DataOutputStream(bos)) {
				FindingSerializationUtils.serializeTrackedFinding(value, dos);
				dos.flush();
				return bos.toByteArray();

			} catch (IOException e) {
				// I/O failures are wrapped so that callers only deal with StorageException.
				throw new StorageException(e);
			}
		}

		@Override
		public @NonNull TrackedFinding deserialize(byte @NonNull [] bytes) throws StorageException {
			try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
				return FindingSerializationUtils.deserializeTrackedFinding(dis);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	};

	private final ValueIndex<TrackedFinding> delegate;

	/** Constructor. */
	public TrackedFindingsByIdIndex(IStore store) {
		delegate = ValueIndex.of(store, SERIALIZER);
	}

	/**
	 * Inserts or updates the {@link TrackedFinding findings} in the index.
	 */
	public void insertOrUpdateFindings(Collection<TrackedFinding> findings) throws StorageException {
		PairList<String, TrackedFinding> keysValues = new PairList<>();
		for (TrackedFinding finding : findings) {
			// If the collection holds duplicate ids, the later entry wins, as the class comment
			// states.
			keysValues.add(finding.getId(), finding);
		}
		delegate.setValues(keysValues);
	}

	/**
	 * @see #updateDeathCommitIfSet(TrackedFinding, TrackedFinding)
	 */
	public <T extends TrackedFinding> void updateDeathCommits(Collection<T> trackedFindings) throws StorageException {
		// Only the death commit is copied, and only when the stored finding has one set.
		updateFindingProperties(trackedFindings, TrackedFindingsByIdIndex::updateDeathCommitIfSet);
	}

	/**
	 * Updates the {@link TrackedFinding#getDeathCommit() death commit} of the {@code oldFinding} if the
	 * death commit of the {@code currentFinding} is set. Does nothing if the death commit of the {@code currentFinding} is null.
	 * Updates the old finding in-place.
	 */
	public static void updateDeathCommitIfSet(TrackedFinding oldFinding, TrackedFinding currentFinding) {
		if (currentFinding.getDeathCommit() != null) {
			oldFinding.setDeathCommit(currentFinding.getDeathCommit());
		}
	}

	/**
	 * The generic version of {@link #updateDeathCommitIfSet(TrackedFinding, TrackedFinding)}.
	 */
	public <T extends TrackedFinding> void updateFindingProperties(Collection<T> trackedFindings,
			BiConsumer<T, TrackedFinding> updateFunction) throws StorageException {
		if (CollectionUtils.isNullOrEmpty(trackedFindings)) {
			return;
		}

		// Nulls are skipped and ids de-duplicated before the lookup, so each finding is read at
		// most once.
		List<String> findingIds = trackedFindings.stream().filter(Objects::nonNull)
				.map(TrackedFinding::getId).distinct().collect(Collectors.toList());

		// Read current finding objects
		Map<String, TrackedFinding> currentFindingsById = new HashMap<>();
		for (TrackedFinding finding : delegate.getValues(findingIds)) {
			// Ids with no stored finding come back as null and are skipped, leaving the matching
			// passed-in findings unchanged.
			if (finding == null) {
				continue;
			}
			currentFindingsById.put(finding.getId(), finding);
		}

		// Apply the update function to the findings passed into this method
		trackedFindings.stream().filter(Objects::nonNull).forEach(oldFinding -> {
			TrackedFinding currentFinding = currentFindingsById.get(oldFinding.getId());
			if (currentFinding != null) {
				updateFunction.accept(oldFinding, currentFinding);
			}
		});
	}

	/** Returns the finding for the given id or {@code null} when such a finding does not exist. */
	public @Nullable TrackedFinding getFinding(@NonNull String findingId) throws StorageException {
		return delegate.getValue(findingId);
	}

	/**
	 * Returns the list of the findings in the index identified by the given ids.
	 */
	public List<@Nullable TrackedFinding> getFindings(List<String> findingIds) throws StorageException {
		return delegate.getValues(findingIds);
	}

	/**
	 * Removes the findings identified by the given ids from the index.
	 */
	public void removeFindings(Collection<String> findingIds) throws StorageException {
		delegate.removeValues(findingIds);
	}

	/**
	 * Returns a list of all findings in the index.
	 */
	public List<TrackedFinding> getAllFindings() throws StorageException {
		// Only the values are returned; the id keys are dropped.
		return delegate.getAllEntries().extractSecondList();
	}

}

/*
 * Stores comparison metadata and comparison results in two partitions, "m" and "r", of one store,
 * under string keys made of segments joined by "|", so prefix queries select all entries of a
 * snapshot or of one comparison. addResult writes a result, merges it into the metadata through
 * registerResult, then writes the metadata back under a key lock. Removal works by key prefix in
 * both partitions, so removing a comparison or a whole snapshot also drops its stored results.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Global index maintaining the results of past instance comparison runs.
 * <p>
 * The index consists of two parts: The first part maintains mappings from
 * snapshotIds (keys) to computations (values). A single snapshot is allowed to
 * reference multiple computations, which is why this is done in a one-to-many
 * mapping.
 * <p>
 * The second part maintains mappings from a computation to its result.
 */
@Index(name = InstanceComparisonComputationIndex.NAME, options = EStorageOption.COMPRESSED)
public class InstanceComparisonComputationIndex implements IGlobalIndex {

	/** Name of this index */
	public static final String NAME = "instance-comparison-computation";

	/**
	 * Maintains metadata for all comparisons, lookup by (snapshotId,
	 * comparisonId).
	 */
	private final ValueIndex<InstanceComparisonComputationMetadata> metadataIndex;

	/**
	 * Maintains the result of every completed comparison, lookup by (snapshotId,
	 * comparisonId, project, contributor).
	 */
	private final ValueIndex<InstanceComparisonResultBase> resultIndex;

	public InstanceComparisonComputationIndex(IStore store) {
		// Separate partitions keep the metadata and result keys of the two value indexes apart
		// within the shared store.
		this.metadataIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "m"));
		this.resultIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "r"));
	}

	public void addComparison(String snapshotId, InstanceComparisonComputationMetadata comparison)
			throws StorageException {
		// The key uses the metadata's own id, so adding a comparison with an existing id under the
		// same snapshot replaces the stored entry.
		updateComparisonMetadata(makeSnapshotToComparisonKey(snapshotId, comparison.getId()), comparison);
	}

	public void removeComparison(String snapshotId, String comparisonId) throws StorageException {
		metadataIndex.removeValue(makeSnapshotToComparisonKey(snapshotId, comparisonId));
		// With project and contributor null the key is a prefix such as "s1|c1|", which matches
		// every result of that comparison.
		resultIndex.removeEntriesStartingWith(List.of(makeComparisonResultKey(snapshotId, comparisonId, null, null)));
	}

	public Optional<InstanceComparisonComputationMetadata> getComparisonMetadata(String snapshotId,
			String comparisonId) throws StorageException {
		return getComparisonMetadata(makeSnapshotToComparisonKey(snapshotId, comparisonId));
	}

	/* package */ Optional<InstanceComparisonComputationMetadata> getComparisonMetadata(String combinedKey)
			throws StorageException {
		return Optional.ofNullable(metadataIndex.getValue(combinedKey));
	}

	/* package */ void updateComparisonMetadata(
			String combinedKey,
			InstanceComparisonComputationMetadata comparisonMetadata) throws StorageException {
		// The write runs under the lock for this key, so concurrent writes to one comparison entry
		// are serialized.
		metadataIndex.runLocked(combinedKey, () -> metadataIndex.setValue(combinedKey, comparisonMetadata));
	}

	public List<InstanceComparisonComputationMetadata> getReferencedComparisons(String snapshotId)
			throws StorageException {
		// The trailing "|" in the prefix keeps snapshot "ab" from matching keys of snapshot "abc".
		return metadataIndex.getEntriesStartingWith(makeSnapshotToComparisonKey(snapshotId, null)).getSecondList();
	}

	public void removeAllComparisons(String snapshotId) throws StorageException {
		metadataIndex.removeEntriesStartingWith(List.of(makeSnapshotToComparisonKey(snapshotId, null)));
		// Passing only the snapshot id yields a prefix such as "s1|", covering all comparisons of
		// that snapshot.
		resultIndex.removeEntriesStartingWith(List.of(makeComparisonResultKey(snapshotId, null, null, null)));
	}

	public static String makeSnapshotToComparisonKey(String snapshotId, @Nullable String comparisonId) {
		String prefix = "s" + snapshotId + "|";
		if (comparisonId == null) {
			return prefix;
		}
		return prefix + comparisonId;
	}

	private static String makeComparisonResultKey(
			String snapshotId,
			@Nullable String comparisonId,
			@Nullable String projectId,
			@Nullable String contributor) {
		// The assertions forbid a null segment before a non-null one, which takeWhile would
		// otherwise silently drop.
		CCSMAssert.isNotNull(snapshotId, () -> String.format("Expected \"%s\" to be not null", "snapshotId"));
		if (comparisonId == null) {
			CCSMAssert.isTrue(projectId == null,
					() -> String.format("Expected \"%s\" to be null when \"%s\" is null", "projectId", "comparisonId"));
		}
		if (projectId == null) {
			CCSMAssert.isTrue(contributor == null,
					() -> String.format("Expected \"%s\" to be null when \"%s\" is null", "contributor", "projectId"));
		}
		// Segments are joined up to the first null and a trailing "|" is appended, so
		// ("s1","c1",null,null) gives "s1|c1|" and a full key gives "s1|c1|p|x|"; the trailing
		// separator stops "s1|c1|" from matching "s1|c12|".
		return Stream.of(snapshotId, comparisonId, projectId, contributor).takeWhile(Objects::nonNull)
				.collect(Collectors.joining("|")) + "|";
	}

	/* package */ void addResult(
			InstanceComparisonComputationMetadata comparisonMetadata,
			InstanceComparisonResultBase result) throws StorageException {
		// The snapshot comes from the metadata's options, so it must match the snapshot id used in
		// addComparison for the update below to hit the same entry.
		var snapshotId = comparisonMetadata.getOptions().getLocalSnapshotId();
		var comparisonId = comparisonMetadata.getId();
		// The result is written first; if this throws, the metadata is neither changed nor
		// written.
		resultIndex.setValue(makeComparisonResultKey(snapshotId, comparisonId, result.getProject(),
				result.getContributor()), result);
		comparisonMetadata.registerResult(result);
		// registerResult changed the passed object, so it is stored again to persist the new
		// contributor and summary.
		updateComparisonMetadata(makeSnapshotToComparisonKey(snapshotId, comparisonId), comparisonMetadata);
	}

	public Optional<InstanceComparisonResultBase> getResult(String snapshotId, String comparisonId, String projectId,
			String contributor) throws StorageException {
		// All four segments must be given; an absent result yields an empty Optional.
		return Optional.ofNullable(
				resultIndex.getValue(makeComparisonResultKey(snapshotId, comparisonId, projectId, contributor)));
	}
}

package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores instance comparison files for an external snapshot.
 */
@Index(name = InstanceComparisonExternalSnapshotIndex.NAME, options = EStorageOption.COMPRESSED,
		valueClasses = {
				InstanceComparisonSnapshotMetaData.class })
public class InstanceComparisonExternalSnapshotIndex implements IGlobalIndex {

	/** Name of the index. */
	public static final String NAME = "instance-comparison-external-snapshots";

	/** The store used to manage the uploaded external snapshots meta data */
	private final ValueIndex<InstanceComparisonExternalSnapshotMetaData> metaDataIndex;
	/** The helper index to store the contributions of an external snapshot. */
	private final InstanceComparisonSnapshotCreationIndex snapshotIndex;

	/** Constructor */
	public InstanceComparisonExternalSnapshotIndex(IStore store) {
		// Both sub-indexes share one store but live in separate partitions, so metadata keyed by
		// name never collides with contribution keys that start with a snapshot id.
		this.metaDataIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "metadata"));
		this.snapshotIndex = new InstanceComparisonSnapshotCreationIndex(
				new DelegatingPartitionStore(store, "snapshots"));
	}

	/**
	 * Stores an external snapshot (e.g. a snapshot of another user) under the supplied name.
	 *
	 * @param name name of the snapshot specified by the uploader
	 * @param snapshot the serialized snapshot, uploaded at user discretion
	 */
	public void storeSnapshot(String name, String uploadUser, InstanceComparisonSnapshotDto snapshot)
			throws StorageException {
		CCSMAssert.isNotNull(name, () -> String.format("Expected \"%s\" to be not null", "name"));
		CCSMAssert.isNotNull(uploadUser, () -> String.format("Expected \"%s\" to be not null", "uploadUser"));
		CCSMAssert.isNotNull(snapshot, () -> String.format("Expected \"%s\" to be not null", "snapshot"));

		// Names are unique: a second upload under an existing name is rejected instead of
		// overwriting the metadata and mixing two snapshots' contributions.
		if (getMetaData(name).isPresent()) {
			throw new IllegalStateException("There already exists a snapshot with name: " + name);
		}

		// We store the meta data of the snapshot in the metadata index
		// and each contribution in the snapshot index, reusing the same snapshot
		// id as for the meta data.
		InstanceComparisonSnapshotMetaData snapshotMetaData = new InstanceComparisonSnapshotMetaData(snapshot);
		InstanceComparisonExternalSnapshotMetaData externalSnapshotMetaData = new InstanceComparisonExternalSnapshotMetaData(
				name, uploadUser, Instant.now(), snapshotMetaData);
		// The metadata is written before the contributions, so a storage failure midway leaves a
		// named entry with only some of its contributions stored.
		metaDataIndex.setValue(name, externalSnapshotMetaData);
		// Global and project contributions go into the same partition; their keys differ only by
		// the project part, which is empty-null for global ones.
		IStreamWithException
				.wrap(Stream.concat(snapshot.globalComparisonInputs().stream(), snapshot.projectComparisonInputs().stream()),
						StorageException.class)
				.forEach(contribution -> snapshotIndex.storeSnapshotContribution(snapshot.id(), (InstanceComparisonContributionBase) contribution));
	}

	/** Retrieves the snapshot for the given name. */
	public Optional<InstanceComparisonSnapshotDto> getSnapshot(String name) throws StorageException {
		Optional<InstanceComparisonExternalSnapshotMetaData> metaData = getMetaData(name);
		if (metaData.isEmpty()) {
			return Optional.empty();
		}

		// Contributions are looked up by the id held in the stored metadata, not by the name,
		// because the creation index keys them by snapshot id.
		List<InstanceComparisonContributionBase> contributions = snapshotIndex
				.getAllSnapshotContributions(metaData.get().snapshotMetaData().getId());
		return Optional.of(InstanceComparisonSnapshotDto.of(metaData.get().snapshotMetaData(),
				InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions
						.of(contributions)));
	}

	/** Removes an external snapshot. */
	public void deleteSnapshot(String name) throws StorageException {
		InstanceComparisonExternalSnapshotMetaData metaData = getMetaData(name)
				.orElseThrow(() -> new IllegalStateException("No external snapshot for name \"" + name + "\" known"));
		// Metadata is removed first, so if removing the contributions fails the name is already
		// free and no longer shows up in listings.
		this.metaDataIndex.removeValue(name);
		this.snapshotIndex.removeSnapshot(metaData.snapshotMetaData().getId());
	}

	/** Returns the meta data for the given external snapshot name. */
	public Optional<InstanceComparisonExternalSnapshotMetaData> getMetaData(String name) throws StorageException {
		CCSMAssert.isNotNull(name, () -> String.format("Expected \"%s\" to be not null", "name"));
		return Optional.ofNullable(metaDataIndex.getValue(name));
	}

	/**
	 * Returns meta data of the external snapshots for the given user. If no user is specified, returns the
	 * meta data of all snapshots.
	 */
	public List<InstanceComparisonExternalSnapshotMetaData> getAllMetaData(@Nullable String user)
			throws StorageException {
		// This reads every stored entry; with no user filter the full list is returned unchanged.
		List<InstanceComparisonExternalSnapshotMetaData> allMetaData = metaDataIndex.getAllEntries()
				.extractSecondList();
		if (user == null) {
			return allMetaData;
		}

		// The comparison is exact and case-sensitive; a null upload user never matches a given
		// user.
		return CollectionUtils.filter(allMetaData, metaData -> user.equals(metaData.uploadUser()));
	}

	/** Meta data for an external snapshot. */
	@IndexValueClass
	public record InstanceComparisonExternalSnapshotMetaData(String name, String uploadUser, Instant uploadTime,
															 InstanceComparisonSnapshotMetaData snapshotMetaData)
			implements Serializable {
	}
}

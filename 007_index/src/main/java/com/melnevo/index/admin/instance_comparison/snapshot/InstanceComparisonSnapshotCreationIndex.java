/*
 * Keeps the metadata and the contributions of instance comparison snapshots in two partitions of
 * one store, each value serialized with StorageUtils under a string key. Metadata is keyed by the
 * snapshot id alone. Each contribution is keyed by snapshot id, project id and contributor joined
 * with the delimiter, so all contributions of one snapshot share the prefix "id|". Reading or
 * deleting a snapshot's contributions is therefore a prefix scan or prefix removal, not a lookup
 * of known keys.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the meta data and the contributions of instance comparison snapshots.
 */
@Index(name = InstanceComparisonSnapshotCreationIndex.NAME, options = EStorageOption.COMPRESSED, valueClasses = {
		InstanceComparisonSnapshotMetaData.class, InstanceComparisonContributionBase.class })
public class InstanceComparisonSnapshotCreationIndex implements IGlobalIndex {

	/**
	 * The name of the index
	 */
	public static final String NAME = "instance-comparison-snapshot-creation";

	// Separates the key parts; appending it to the snapshot id before a prefix scan stops snapshot
	// "ab" from matching keys of snapshot "abc".
	private static final String DELIMITER = "|";
	private final ConvenientStore metadataStore;
	private final ConvenientStore contributionStore;

	public InstanceComparisonSnapshotCreationIndex(IStore store) {
		this.metadataStore = new ConvenientStore(new DelegatingPartitionStore(store, "metadata"));
		this.contributionStore = new ConvenientStore(new DelegatingPartitionStore(store, "contributions"));
	}

	// Overwrites any metadata already stored under the same id, which lets callers store the
	// metadata again after changing its state.
	public void storeSnapshotMetaData(InstanceComparisonSnapshotMetaData metaData) throws StorageException {
		metadataStore.putWithString(metaData.getId(), StorageUtils.serialize(metaData));
	}

	public Optional<InstanceComparisonSnapshotMetaData> getSnapshotMetaData(String id) throws StorageException {
		// An unknown id yields an empty Optional rather than an exception.
		return Optional.ofNullable(StorageUtils.deserialize(metadataStore.getWithString(id)));
	}

	public List<InstanceComparisonSnapshotMetaData> getSnapshotMetaDataByPrefix(String idPrefix) throws StorageException {
		return getAllByPrefix(metadataStore, idPrefix);
	}

	public List<InstanceComparisonSnapshotMetaData> getAllSnapshotsMetaData() throws StorageException {
		return getSnapshotMetaDataByPrefix("");
	}

	// Deletes the metadata entry first, then every contribution whose key starts with
	// "snapshotId|".
	public void removeSnapshot(String snapshotId) throws StorageException {
		metadataStore.removeWithString(snapshotId);
		contributionStore.removeByPrefix(snapshotId + DELIMITER);
	}

	// Two contributions with the same snapshot, project and contributor share a key, so the later
	// one replaces the earlier.
	public void storeSnapshotContribution(String snapshotId, InstanceComparisonContributionBase contribution)
			throws StorageException {
		contributionStore.putWithString(makeContributionKey(snapshotId, contribution),
				StorageUtils.serialize(contribution));
	}

	public List<InstanceComparisonContributionBase> getAllSnapshotContributions(String snapshotId)
			throws StorageException {
		return getAllByPrefix(contributionStore, snapshotId + DELIMITER);
	}

	// The scanned values are collected by the callback; any error raised during the scan is
	// rethrown by getResultOrThrowException instead of returning a partial list.
	private static <T extends Serializable> List<T> getAllByPrefix(ConvenientStore store, String prefix)
			throws StorageException {
		ResultListCallback<T> callback = new ResultListCallback<>();
		store.scan(prefix, callback);
		return callback.getResultOrThrowException();
	}

	private static String makeContributionKey(String snapshotId, InstanceComparisonContributionBase contribution) {
		// Stays null for contributions that are not project-specific.
		String projectId = null;
		if (contribution instanceof ProjectComparisonContributionBase projectContribution) {
			projectId = projectContribution.getProject();
		}
		return makeContributionKey(snapshotId, projectId, contribution.getContributor());
	}

	private static String makeContributionKey(String snapshotId, @Nullable String projectId, String contributor) {
		// String.join writes a null project id as the text "null", so a global contribution from
		// contributor "c" in snapshot "s" gets the key "s|null|c".
		return String.join(DELIMITER, snapshotId, projectId, contributor);
	}
}

package com.melnevo.core.metrics;

import com.melnevo.core.analysis.KeyDelta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Class for executing the metrics index synchronization.
 */
public class MetricsIndexSynchronizer {

	/** The changes of content keys. */
	private final KeyDelta contentChanges;

	/** The metrics index. */
	private final MetricsIndex metricsIndex;

	/** The partitions being synchronized by this synchronizer. */
	private final List<String> partitions = new ArrayList<>();

	/** The values to synchronize. */
	private final List<PairList<String, Serializable>> values = new ArrayList<>();

	/** Constructor. */
	public MetricsIndexSynchronizer(MetricsIndex metricsIndex, KeyDelta contentChanges) {
		this.metricsIndex = metricsIndex;
		this.contentChanges = contentChanges;
	}

	/** Adds a new partition the synchronizer has to store the values for. */
	public void addPartition(String partition, PairList<String, Serializable> values) {
		// Partitions and value lists are appended together so their positions stay paired for
		// setMetricValues.
		this.partitions.add(partition);
		this.values.add(values);
	}

	/**
	 * Adds a partition with an empty value list if the partition wasn't added
	 * before.
	 */
	public void addEmptyPartitionIfAbsent(String partition) {
		// Duplicates are only avoided here; addPartition itself accepts the same partition twice.
		if (!partitions.contains(partition)) {
			addPartition(partition, new PairList<>());
		}
	}

	/** Executes the synchronization. */
	public void synchronize() throws StorageException {
		// Deletions run before writes, so a key that is both deleted and supplied in the values
		// ends up stored.
		metricsIndex.removeEntries(contentChanges.getDeletedKeysAsStrings(), partitions);
		metricsIndex.setMetricValues(values, partitions);
	}
}

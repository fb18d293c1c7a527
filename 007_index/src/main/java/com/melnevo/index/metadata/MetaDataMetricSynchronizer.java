/*
 * Mirrors file metadata metrics into the metrics index as an analysis step driven by the key delta
 * of the token element metadata index. Metadata for added or changed keys is read from the current
 * metadata index and regrouped by metric name, which serves as the metrics partition, then by
 * uniform path. All partitions are written in one call. For deleted keys the previous revision's
 * metadata is read to find which metric names they had, and those paths are removed from each of
 * those partitions. execute() runs the added and changed pass first, then the deletion pass.
 */
package com.melnevo.index.metadata;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Processes the metadata (see {@link IFileMetadata}) and uses the computed metrics of the metadata to update the metrics in the
 * {@link MetricsIndex}.
 */
public class MetaDataMetricSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Written in both passes; the partition lists passed to it are metric names taken from
	 * metadata.
	 */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex metadataIndex;

	/**
	 * Needed for deletions because the current revision no longer holds metadata for deleted keys.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TokenElementMetadataIndex previousMetadataIndex;

	@DeltaSource(TokenElementMetadataIndex.class)
	protected KeyDelta metadataDelta;

	@Override
	public void execute() throws Exception {
		synchronizeAddedChanged();
		synchronizeDeleted();
	}

	private void synchronizeAddedChanged() throws StorageException {
		ListMap<String, IFileMetadata> uniformPathWithMetadata = metadataIndex
				.getMetadataForKeys(metadataDelta.getAddedOrChangedKeys());
		// Keyed first by metric name, then by uniform path, so each partition collects one value
		// per file.
		TwoDimHashMap<String, String, Serializable> partitionUniformPathMetadataMap = new TwoDimHashMap<>();
		for (Map.Entry<String, List<IFileMetadata>> entry : uniformPathWithMetadata) {
			String uniformPath = entry.getKey();
			for (IFileMetadata fileMetadata : entry.getValue()) {
				collectMetadataMetrics(partitionUniformPathMetadataMap, uniformPath, fileMetadata);
			}
		}

		List<String> partitions = new ArrayList<>();
		List<PairList<String, Serializable>> metricValues = new ArrayList<>();
		// partitions and metricValues are built in the same order, so index i of one list matches
		// index i of the other.
		for (String partition : partitionUniformPathMetadataMap.getFirstKeys()) {
			partitions.add(partition);
			metricValues.add(PairList.fromMap(partitionUniformPathMetadataMap.getSecondMap(partition)));
		}
		metricsIndex.setMetricValues(metricValues, partitions);
	}

	private static void collectMetadataMetrics(
			TwoDimHashMap<String, String, Serializable> partitionUniformPathMetadataMap, String uniformPath,
			IFileMetadata fileMetadata) {
		for (Pair<String, Serializable> metric : fileMetadata.getMetrics()) {
			// When two metadata entries for the same file both define a metric, the first value
			// wins; for example metric "x" given 3 and then 5 keeps 3 and logs an error.
			if (!partitionUniformPathMetadataMap.containsKey(metric.getFirst(), uniformPath)) {
				partitionUniformPathMetadataMap.putValue(metric.getFirst(), uniformPath, metric.getSecond());
			} else {
				LOGGER.error(
						"The metadata metric {} of the file {} has been defined twice. Only the first value will be used.",
						metric.getFirst(), uniformPath);
			}
		}
	}

	private void synchronizeDeleted() throws StorageException {
		ListMap<String, IFileMetadata> uniformPathWithMetadata = previousMetadataIndex
				.getMetadataForKeys(metadataDelta.getDeletedKeys());
		// Gathers metric names across all deleted files, so every deleted path is removed from
		// every one of these partitions, not only from the partitions it had.
		Set<String> partitions = uniformPathWithMetadata.getValues().stream().map(IFileMetadata::getMetrics)
				.flatMap(pairList -> pairList.getFirstList().stream()).collect(Collectors.toSet());
		metricsIndex.removeEntries(uniformPathWithMetadata.getKeys(), partitions);
	}
}

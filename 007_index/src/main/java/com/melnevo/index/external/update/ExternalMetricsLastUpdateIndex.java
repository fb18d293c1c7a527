/*
 * Keeps, per metric id, uniform path and partition, the time that metric was last updated, in a
 * branched value index of longs. Each triple is encoded as one string key
 * "metricId#path#partition". Writers set one shared timestamp for a batch of triples or remove
 * keys built the same way. getLastPartitionUpdates scans the keys under a metric-and-path prefix,
 * decodes each one, and reduces the matches to one timestamp per partition.
 */
package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Dedicated index to store when external metrics were last updated
 */
@Index(name = ExternalMetricsLastUpdateIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExternalMetricsLastUpdateIndex implements IProjectIndex {

	public static final String INDEX_NAME = "external-metrics-last-update";

	private final ValueIndex<Long> delegate;

	public ExternalMetricsLastUpdateIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	public void setMetricInPartitionLastUpdated(PairList<PartitionAndPath, String> metricsForPartitionAndPath,
												long timestamp)
			throws StorageException {
		// Collecting into a set drops duplicate triples, so each key is written once per call.
		Set<MetricIdPathAndPartition> metricIdPathAndPartitions = metricsForPartitionAndPath.stream().map(
				metricForPartitionAndPath -> new MetricIdPathAndPartition(metricForPartitionAndPath.getSecond(),
						metricForPartitionAndPath.getFirst().toUniformPath(),
						metricForPartitionAndPath.getFirst().getPartition())).collect(Collectors.toSet());
		PairList<String, Long> valuesToWrite = new PairList<>();
		for (MetricIdPathAndPartition metricIdPathAndPartition : metricIdPathAndPartitions) {
			valuesToWrite.add(metricIdPathAndPartition.toKey(), timestamp);
		}
		delegate.setValues(valuesToWrite);
	}

	/**
	 * One result of getLastPartitionUpdates: a partition and the smallest timestamp found for it.
	 */
	public record PartitionUpdateEntry(String partition, long timestamp) {
	}

	/** Record encoding the full entry */
	public record MetricIdPathAndPartition(String metricId, UniformPath path, String partition) {

		private static final char KEY_SEPARATOR = '#';

		private String toKey() {
			return makeKey(metricId, path, partition);
		}

		/**
		 * Splits at the first and the last separator, so a '#' inside the path survives. Example:
		 * "loc#src/A.java#p1" gives metric "loc", path "src/A.java" and partition "p1". A metric
		 * id or partition containing '#' would be split at the wrong place.
		 */
		private static MetricIdPathAndPartition fromKey(String key) {
			int firstSeparator = key.indexOf(KEY_SEPARATOR);
			int lastSeparator = key.lastIndexOf(KEY_SEPARATOR);
			// A key with fewer than two separators has equal or missing positions and fails here.
			CCSMAssert.isTrue(firstSeparator != -1 && lastSeparator != -1 && firstSeparator != lastSeparator,
					() -> "Invalid key: " + key);
			return new MetricIdPathAndPartition(
					key.substring(0, firstSeparator),
					UniformPathCompatibilityUtil.convert(key.substring(firstSeparator + 1, lastSeparator)),
					key.substring(lastSeparator + 1)
			);
		}

		private static String makeKey(String metricId, UniformPath path, String partition) {
			return makeKeyPrefix(metricId, path) + partition;
		}

		private static String makeKeyPrefix(String metricId, UniformPath path) {
			// The trailing separator makes the prefix end exactly where the partition begins.
			return makeKeyPrefixForSubPath(metricId, path) + KEY_SEPARATOR;
		}

		private static String makeKeyPrefixForSubPath(String metricId, UniformPath subPath) {
			// No trailing separator, so a prefix lookup matches every key whose path string starts
			// with the given sub path.
			return metricId + KEY_SEPARATOR + subPath.toString();
		}
	}

	public Set<PartitionUpdateEntry> getLastPartitionUpdates(String metricId, UniformPath pathPrefix)
			throws StorageException {
		PairList<String, Long> entriesStartingWith = delegate
				.getEntriesStartingWith(
						MetricIdPathAndPartition.makeKeyPrefixForSubPath(metricId, pathPrefix));
		// Math::min keeps the smallest timestamp per partition. Example: entries for p1 with 100
		// and 200 and for p2 with 150 give {p1=100, p2=150}.
		Map<String, Long> oldestUpdateByPartition = new HashMap<>();
		for (Pair<String, Long> entry : entriesStartingWith) {
			oldestUpdateByPartition.merge(MetricIdPathAndPartition.fromKey(entry.getFirst()).partition,
					entry.getSecond(), Math::min);
		}
		return oldestUpdateByPartition.entrySet().stream()
				.map(entry -> new PartitionUpdateEntry(entry.getKey(), entry.getValue()))
				.collect(Collectors.toSet());
	}

	public void removeDeletedMetrics(SetMap<PartitionAndPath, String> pathToMetricIdsThatShouldBeDeleted)
			throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		// Builds one key per metric id of each partition and path, in the same format used when
		// writing.
		for (Map.Entry<PartitionAndPath, Set<String>> entry : pathToMetricIdsThatShouldBeDeleted) {
			for (String metricId : entry.getValue()) {
				keysToDelete.add(MetricIdPathAndPartition
						.makeKey(metricId, entry.getKey().toUniformPath(), entry.getKey().getPartition()));
			}
		}
		delegate.removeValues(keysToDelete);
	}

	public void removeEntries(List<MetricIdPathAndPartition> metricIdPathAndPartitionsToDelete)
			throws StorageException {
		delegate.removeValues(CollectionUtils.map(metricIdPathAndPartitionsToDelete, MetricIdPathAndPartition::toKey));
	}

	@VisibleForTesting
	public PairList<String, Long> getAllEntries() throws StorageException {
		// Returns raw encoded keys, not decoded triples.
		return delegate.getAllEntries();
	}
}

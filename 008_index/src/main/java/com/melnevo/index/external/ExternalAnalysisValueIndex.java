/*
 * Stores ExternalAnalysisResults per partition and path in one store, giving each partition its
 * own ValueIndex whose keys carry the partition name and "##" as a prefix. Every read and write
 * goes through getIndex, which builds a new partition view on each call. resolveDelta reverses the
 * prefixing: it splits raw storage keys into partition and path and groups added-or-changed and
 * deleted paths per partition into a Delta record. A Delta can be sized, merged with other Deltas
 * and flattened into a single "partition->path" log delta, but it is never split.
 */
package com.melnevo.index.external;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stores external analysis results per partition and path.
 */
@Index(name = ExternalAnalysisValueIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = { ExternalAnalysisResults.class })
public class ExternalAnalysisValueIndex implements IProjectIndex, IDeltaTranslatingIndex<ExternalAnalysisValueIndex.Delta> {

	/** Name of the index in the store. */
	public static final String INDEX_NAME = "external-analysis-values";

	// splitKeys cuts storage keys at this separator, taking what comes before it as the partition
	// and the rest as the path.
	public static final String PARTITION_SEPARATOR = "##";
	private static final byte[] PARTITION_SEPARATOR_BYTES = StringUtils.stringToBytes(PARTITION_SEPARATOR);

	// A function rather than a cached map: each call creates a new DelegatingPartitionStore and
	// ValueIndex, so this object keeps no per-partition state.
	private final Function<String, ValueIndex<ExternalAnalysisResults>> analysisResultsPerPartition;

	public ExternalAnalysisValueIndex(IStore store) {
		analysisResultsPerPartition = partition -> {
			// The prefix is the partition bytes followed by the separator, e.g. "main##" for
			// partition "main"; splitKeys expects storage keys of this shape.
			var partitionStore = new DelegatingPartitionStore(store,
					ByteArrayUtils.concat(StringUtils.stringToBytes(partition), PARTITION_SEPARATOR_BYTES), partition);
			return ValueIndex.forSerializable(partitionStore);
		};
	}

	private ValueIndex<ExternalAnalysisResults> getIndex(String partition) {
		return analysisResultsPerPartition.apply(partition);
	}

	/** Returns all paths for which external uploads have been made. */
	public Set<String> getPathsWithExternalUploads(String partition) throws StorageException {
		// Copies all keys into a HashSet, so the order of the stored keys is not kept.
		return new HashSet<>(getIndex(partition).getAllKeys());
	}

	/** Returns the external analysis results for the given path. */
	public Optional<ExternalAnalysisResults> getExternalAnalysisResults(String partition, String path)
			throws StorageException {
		ExternalAnalysisResults result = getIndex(partition).getValue(path);
		return Optional.ofNullable(result);
	}

	/**
	 * Returns the external analysis results for the given paths.
	 *
	 * @return null instead of external analysis result for paths without external
	 *         analysis results.
	 */
	public List<@Nullable ExternalAnalysisResults> getExternalAnalysisResults(String partition,
			Collection<String> paths) throws StorageException {
		// The collection is copied into a list, and the returned values line up with its iteration
		// order, with null at positions whose paths have no results.
		return getIndex(partition).getValues(new ArrayList<>(paths));
	}

	/** Saves external results to the index. */
	public void setExternalAnalysisResults(String partition, String path, ExternalAnalysisResults results)
			throws StorageException {
		getIndex(partition).setValue(path, results);
	}

	/** Saves multiple external results to the index. */
	public void setExternalAnalysisResults(String partition, PairList<String, ExternalAnalysisResults> updateResultPairs)
			throws StorageException {
		getIndex(partition).setValues(updateResultPairs);
	}

	/** Deletes the given paths from the index. */
	public void deleteExternalAnalysisResults(String partition, Collection<String> uniformPath)
			throws StorageException {
		getIndex(partition).removeValues(uniformPath);
	}

	@Override
	public ExternalAnalysisValueIndex.@NonNull Delta resolveDelta(@NonNull KeyDelta keys) {
		// Keys "a##x" and "a##y" added and "b##z" deleted give addedOrChanged {a:{x,y}}, deleted
		// {b:{z}} and allPartitions {a,b}.
		Map<String, Set<String>> addedOrChanged = splitKeys(keys.getAddedOrChangedKeys());
		Map<String, Set<String>> deleted = splitKeys(keys.getDeletedKeys());
		Set<String> allPartitions = CollectionUtils.unionSet(addedOrChanged.keySet(), deleted.keySet());

		Map<String, IndexDelta<String>> deltaMap = HashMap.newHashMap(allPartitions.size());
		for (String partition : allPartitions) {
			// A partition found in only one map gets an empty set for the other side, so every
			// entry has both sets.
			deltaMap.put(partition, new IndexDelta<>(addedOrChanged.getOrDefault(partition, Collections.emptySet()),
					deleted.getOrDefault(partition, Collections.emptySet())));
		}

		return new Delta(deltaMap);
	}

	private static Map<String, Set<String>> splitKeys(Collection<StorageKey> keys) {
		Map<String, Set<String>> result = new HashMap<>();
		for (StorageKey key : keys) {
			// Splitting with a limit of 2 yields at most a partition and a path; fewer than two
			// parts means the separator is missing, and the key is rejected.
			List<byte[]> prefixAndKey = ByteArrayUtils.split(key.getKey(), PARTITION_SEPARATOR_BYTES, 2);
			if (prefixAndKey.size() != 2) {
				throw new IllegalArgumentException("Key does not contain the separator");
			}

			String partition = StringUtils.bytesToString(prefixAndKey.getFirst());
			String path = StringUtils.bytesToString(prefixAndKey.getLast());
			// Several keys for the same path in one partition collapse into a single set entry.
			result.computeIfAbsent(partition, __ -> new HashSet<>()).add(path);
		}
		return result;
	}

	/** Delta that can be applied to the index. */
	@IndexValueClass
	public record Delta(Map<String, IndexDelta<String>> deltaPerPartition) implements IIndexDelta {

		public Delta {
			// Map.copyOf makes the stored map immutable and rejects null keys or values, while
			// requireNonNull names the parameter when the whole map is null.
			deltaPerPartition = Map.copyOf(Objects.requireNonNull(deltaPerPartition, "deltaPerPartition"));
		}

		/** Returns a new empty delta. */
		public static Delta empty() {
			return new Delta(Map.of());
		}

		/**
		 * Sums the sizes of all per-partition deltas: partitions with deltas of size 3 and 2 give
		 * 5.
		 */
		public int size() {
			return deltaPerPartition.values().stream().mapToInt(IndexDelta::size).sum();
		}

		/**
		 * Always returns a one-element list whatever maxDeltaSize is, so a caller can receive a
		 * delta larger than it asked for.
		 */
		public List<? extends IIndexDelta> split(int maxDeltaSize) {
			// Splitting is not supported, the delta is returned as a whole.
			return List.of(this);
		}

		@Override
		public IIndexDelta combine(Collection<? extends IIndexDelta> indexDeltas) {
			// Starts from a mutable copy because deltaPerPartition is immutable.
			Map<String, IndexDelta<String>> merged = new HashMap<>(deltaPerPartition);

			for (IIndexDelta indexDelta : indexDeltas) {
				if (indexDelta instanceof Delta delta) {
					for (Map.Entry<String, IndexDelta<String>> deltaEntry : delta.deltaPerPartition().entrySet()) {
						// A partition in both deltas gets the two IndexDeltas combined; returning
						// null makes merge remove the entry, so a partition whose combined delta
						// is empty disappears, while a partition on only one side is taken as is.
						merged.merge(deltaEntry.getKey(), deltaEntry.getValue(), (d1, d2) -> {
							IndexDelta<String> combined = d1.combine(List.of(d2));
							if (combined.isEmpty()) {
								return null;
							}
							return combined;
						});
					}
				} else {
					// Any delta that is not a Delta fails, with its class as the message.
					throw new IllegalArgumentException(indexDelta.getClass().toString());
				}
			}

			return new Delta(merged);
		}

		/**
		 * Flattens all partitions into one IndexDelta whose keys read "partition->path", e.g.
		 * "main->src/A.java", with added-or-changed and deleted keys kept apart.
		 */
		public IndexDelta<String> asLogDelta() {
			List<String> addedOrChanged = deltaPerPartition.entrySet().stream()
					.flatMap(e -> e.getValue().getAddedOrChangedKeys().stream().map(key -> e.getKey() + "->" + key))
					.toList();
			List<String> deleted = deltaPerPartition.entrySet().stream()
					.flatMap(e -> e.getValue().getDeletedKeys().stream().map(key -> e.getKey() + "->" + key)).toList();
			return new IndexDelta<>(addedOrChanged, deleted);
		}
	}
}

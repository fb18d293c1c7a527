package com.melnevo.core.metrics.schema;

import com.melnevo.core.metrics.source.IMetricSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * Stores the historized {@linkplain MetricDirectorySchema metric schema} and the metric sources.
 */
@Index(name = MetricSchemaIndex.PLACEHOLDER, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK}, valueClasses = {MetricDirectorySchema.class, IMetricSource.class})
public class MetricSchemaIndex extends ProjectIndexWithDynamicNameBase {

	/**
	 * The currently used delegation flag.
	 */
	public static final String PLACEHOLDER = "metric-schema-placeholder";

	/** Symbolic name of this index. */
	public static final String INDEX_NAME = "metric-schema";

	// All schema and source reads and writes, including those through timestamped views,
	// synchronize on this one lock name, so a schema and its sources can be read together without
	// seeing only one side of a concurrent update.
	private static final String LOCK = "metric-schema-index-lock";

	/* NOTE: The partitions are only accessed while holding the lock. */
	private final HistorizingIndex<ArrayList<IMetricSource>> sourcesIndex;
	private final HistorizingIndex<MetricDirectorySchema> schemaIndex;

	/**
	 * Creates a new index for the given store.
	 */
	public MetricSchemaIndex(IStore store) {
		super(store);
		// The two historized values live in separate partitions of the same store, so their
		// timestamp lists are independent and a schema can be set at a timestamp that has no
		// sources entry, and the other way round.
		sourcesIndex = new HistorizingIndex<>(new DelegatingPartitionStore(store, "sources"),
				ISerializer.forSerializable());
		schemaIndex = new HistorizingIndex<>(new DelegatingPartitionStore(store, "schema"),
				ISerializer.forSerializable());
	}

	/**
	 * Subindexes for the different kinds of metric schemas.
	 */
	public enum EMetricSchemaType {
		CODE(MetricSchemaIndex.INDEX_NAME),

		/** Contains metrics mined from data from version control systems and issue trackers */
		PROCESS("process-metric-schema"),

		/** Contains metrics mined from test execution data */
		TEST_EXECUTION("test-execution-metric-schema"),

		/** Contains metrics mined from work items */
		WORK_ITEM("work-item-metrics-schema");

		private final String indexName;

		EMetricSchemaType(String indexName) {
			this.indexName = indexName;
		}

		/** Returns the index name */
		public String getIndexName() {
			return indexName;
		}
	}

	/**
	 * Returns an {@link ITimestampedMetricSchemaIndex} for the given timestamp to retrieve the schema relevant for this
	 * particular time point.
	 */
	public ITimestampedMetricSchemaIndex withTimestamp(long timestamp) {
		// The returned view holds no state of its own beyond the captured timestamp; every call
		// goes back to this index and takes the shared lock.
		return new ITimestampedMetricSchemaIndex() {
			@Override
			public @Nullable MetricDirectorySchema getPublicSchema() throws StorageException {
				return MetricSchemaIndex.this.getPublicSchema(timestamp);
			}

			@Override
			public @Nullable MetricDirectorySchema getFullSchema() throws StorageException {
				return MetricSchemaIndex.this.getFullSchema(timestamp);
			}

			@Override
			public @Nullable MetricDirectorySchema findSchema(boolean excludeNonPublicMetrics) throws StorageException {
				return MetricSchemaIndex.this.findSchema(excludeNonPublicMetrics, timestamp);
			}

			@Override
			public MetricDirectorySchema getSchema(boolean excludeNonPublicMetrics) throws StorageException {
				return MetricSchemaIndex.this.getSchema(excludeNonPublicMetrics, timestamp);
			}

			@Override
			public void setSchema(MetricDirectorySchema schema) throws StorageException {
				MetricSchemaIndex.this.setSchema(schema, timestamp);
			}

			@Override
			public List<IMetricSource> getMetricSources() throws StorageException {
				return MetricSchemaIndex.this.getMetricSources(timestamp);
			}

			@Override
			public void setMetricSources(List<IMetricSource> metricSources) throws StorageException {
				MetricSchemaIndex.this.setMetricSources(metricSources, timestamp);
			}

			@Override
			public <E extends Exception> void runLocked(RunnableWithException<E> runnable) throws E {
				MetricSchemaIndex.this.runLocked(LOCK, runnable);
			}

			@Override
			public <T, E extends Exception> T computeLocked(SupplierWithException<T, E> computation) throws E {
				return MetricSchemaIndex.this.computeLocked(LOCK, computation);
			}
		};
	}

	/**
	 * Returns the public schema known at the given timestamp.
	 */
	public @Nullable MetricDirectorySchema getPublicSchema(long timestamp) throws StorageException {
		MetricDirectorySchema fullSchema = getFullSchema(timestamp);
		if (fullSchema == null) {
			return null;
		}
		return fullSchema.extractPublicSchema();
	}

	/**
	 * Returns the full schema (i.e., including non-public metrics) known at the given timestamp.
	 */
	public @Nullable MetricDirectorySchema getFullSchema(long timestamp) throws StorageException {
		// The lock keeps the timestamp lookup and the value read consistent with a concurrent
		// insert into the sorted timestamp list.
		return computeLocked(LOCK, () -> schemaIndex.getValue(timestamp).orElse(null));
	}

	/**
	 * Retrieves the {@link MetricDirectorySchema} relevant for the given timestamp.
	 *
	 * @param excludeNonPublicMetrics whether non-public metrics should be excluded.
	 */
	public @Nullable MetricDirectorySchema findSchema(boolean excludeNonPublicMetrics, long timestamp)
			throws StorageException {
		if (excludeNonPublicMetrics) {
			return getPublicSchema(timestamp);
		}

		return getFullSchema(timestamp);
	}

	/**
	 * Retrieves the {@link MetricDirectorySchema} relevant for the given timestamp or asserts that it exists.
	 *
	 * @param excludeNonPublicMetrics whether non-public metrics should be excluded.
	 */
	public MetricDirectorySchema getSchema(boolean excludeNonPublicMetrics, long timestamp) throws StorageException {
		MetricDirectorySchema result = findSchema(excludeNonPublicMetrics, timestamp);
		// Fails when no schema was stored at or before the timestamp; findSchema returns null in
		// that case.
		CCSMAssert.isNotNull(result,
				String.format("The schema returned for index '%s' is not expected to be null.", getName()));
		return result;
	}

	/**
	 * Sets the {@link MetricDirectorySchema} relevant for the given timestamp.
	 */
	public void setSchema(MetricDirectorySchema schema, long timestamp) throws StorageException {
		runLocked(LOCK, () -> schemaIndex.setValue(schema, timestamp));
	}

	/**
	 * Returns the {@link IMetricSource} list relevant for the given timestamp.
	 */
	public List<IMetricSource> getMetricSources(long timestamp) throws StorageException {
		// The stored type is ArrayList, so it is widened to List here; when nothing is stored at
		// or before the timestamp, an empty list comes back instead of null.
		return computeLocked(LOCK,
				() -> sourcesIndex.getValue(timestamp).<List<IMetricSource>>map(Function.identity())
						.orElseGet(Collections::emptyList));
	}

	/**
	 * Sets the {@link IMetricSource} list relevant for the given timestamp.
	 */
	public void setMetricSources(List<IMetricSource> metricSources, long timestamp) throws StorageException {
		// Copied into an ArrayList because the partition serializes that concrete type.
		runLocked(LOCK, () -> sourcesIndex.setValue(new ArrayList<>(metricSources), timestamp));
	}

	/**
	 * Specialization of an {@link IUtilityIndex} that is historized
	 *
	 * @param <VALUE> the value type that is historized.
	 */
	private static class HistorizingIndex<VALUE> implements IUtilityIndex {

		private final SimpleCrudIndex<ESingletonKey, List<Long>> timestampIndex;
		private final SimpleCrudIndex<Long, VALUE> valueIndex;

		public HistorizingIndex(IStore store, ISerializer<VALUE, byte[]> valueSerializer) {
			timestampIndex = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "t"),
					ISerializer.forList(ISerializer.forLong()));
			valueIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "v"), ISerializer.forLong(),
					valueSerializer);
		}

		public IStore getWrappedStore() {
			// Unwraps the "t" partition wrapper to reach the store passed to the constructor,
			// which is itself the named sub-partition.
			return ((DelegatingPartitionStore) timestampIndex.getWrappedStore(DelegatingPartitionStore.class))
					.getBaseStore();
		}

		/**
		 * Returns the value stored for the latest timestamp at or before the given timestamp, if any.
		 */
		public Optional<VALUE> getValue(long timestamp) throws StorageException {
			OptionalLong resolvedTimestamp = getTimestampBeforeOrAt(timestamp);
			if (resolvedTimestamp.isEmpty()) {
				return Optional.empty();
			}

			return valueIndex.get(resolvedTimestamp.getAsLong());
		}

		/**
		 * Returns the largest timestamp for which a value exists, that is at or before the given timestamp.
		 */
		private OptionalLong getTimestampBeforeOrAt(long timestamp) throws StorageException {
			// Retrieve the list from the index if such an entry exists, otherwise use an empty list as default.
			List<Long> timestamps = timestampIndex.get(ESingletonKey.INSTANCE)
					.orElse(CollectionUtils.emptyList());
			if (timestamps.isEmpty()) {
				return OptionalLong.empty();
			}

			// Relies on the stored list being sorted ascending, which only insertTimestamp
			// maintains.
			int index = Collections.binarySearch(timestamps, timestamp);
			if (index >= 0) {
				// found an exact match -> return as is
				return OptionalLong.of(timestamp);
			}

			// binarySearch returns -(insertion point) - 1 if the key is not contained;
			// the entry right before the insertion point is the largest smaller timestamp
			int insertionPoint = -(index + 1);
			// The requested timestamp is earlier than every stored one, so no value applies yet.
			if (insertionPoint == 0) {
				return OptionalLong.empty();
			}
			// Example: with stored [10, 20, 30] and a request for 25, binarySearch returns -3, the
			// insertion point is 2, and the value stored at 20 is used.
			return OptionalLong.of(timestamps.get(insertionPoint - 1));
		}

		/**
		 * Inserts another timestamp into the sorted list of timestamps for which values are known.
		 */
		private void insertTimestamp(long timestamp) throws StorageException {
			// Long.MAX_VALUE is rejected here.
			if (timestamp == Long.MAX_VALUE) {
				throw new IllegalArgumentException("Cannot insert value for max timestamp");
			}

			List<Long> timestamps = timestampIndex.get(ESingletonKey.INSTANCE).orElseGet(ArrayList::new);
			int index = Collections.binarySearch(timestamps, timestamp);
			// A repeated timestamp leaves the list unchanged; setValue still overwrites the value
			// stored for it.
			if (index >= 0) {
				// if found a match -> do nothing return as is
				return;
			}

			// binarySearch returns -(insertion point) - 1 if the key is not contained
			int insertionPoint = -(index + 1);
			timestamps.add(insertionPoint, timestamp);
			// The whole list is rewritten on every new timestamp, so the write cost grows with the
			// history length.
			timestampIndex.put(ESingletonKey.INSTANCE, timestamps);
		}

		public void setValue(VALUE value, long timestamp) throws StorageException {
			// The timestamp is recorded before the value. A failure between the two steps leaves a
			// timestamp with no value, and getValue then returns empty for it.
			insertTimestamp(timestamp);
			valueIndex.put(timestamp, value);
		}
	}
}

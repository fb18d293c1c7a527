package com.melnevo.core.metrics.schema;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Shared interface for retrieving metric schemas. */
public interface IMetricSchemaRetriever {

	/**
	 * Reads the full metric schema from the given historic index and with the given access controls. You may want to
	 * optimize these calls by either caching or closing the index if you call this method often.
	 *
	 * @see #getPublicMetricSchema(HistoryAccessOption)
	 * @see #getHiddenMetricSchema(HistoryAccessOption)
	 */
	MetricDirectorySchema getFullMetricSchema(HistoryAccessOption options) throws StorageException;

	/** The full metric schema for the latest version. */
	default MetricDirectorySchema getFullMetricSchema() throws StorageException {
		// Uses head access without branch information as the default for "latest version".
		return getFullMetricSchema(HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * The {@link #getFullMetricSchema(HistoryAccessOption)} filtered by metrics that are
	 * {@link MetricDirectorySchemaEntry#isHidden()} (see {@link EMetricProperty#HIDDEN}).
	 */
	default MetricDirectorySchema getHiddenMetricSchema(HistoryAccessOption options) throws StorageException {
		return getFullMetricSchema(options).extractHiddenSchema();
	}

	/** The hidden metric schema for the latest version. */
	default MetricDirectorySchema getHiddenMetricSchema() throws StorageException {
		return getHiddenMetricSchema(HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * The {@link #getFullMetricSchema(HistoryAccessOption)} filtered by metrics that are
	 * not {@link MetricDirectorySchemaEntry#isHidden()} (see {@link EMetricProperty#HIDDEN}).
	 */
	default MetricDirectorySchema getPublicMetricSchema(HistoryAccessOption options) throws StorageException {
		return getFullMetricSchema(options).extractPublicSchema();
	}

	/** The public metric schema for the latest version. */
	default MetricDirectorySchema getPublicMetricSchema() throws StorageException {
		return getPublicMetricSchema(HistoryAccessOption.readHeadUnbranched());
	}

	/** Schema retriever for a given index. This caches the schema for quick access */
	class IndexBasedMetricSchemaRetriever implements IMetricSchemaRetriever {

		/**
		 * The name of the MetricSchemaIndex that is opened for each access option.
		 */
		private final String indexName;

		private final ProjectStorageSystem projectStorageSystem;

		/**
		 * The cache key is the access option. The cache is never invalidated, so a retriever
		 * returns the first schema it read for each option for as long as it lives.
		 */
		private final ConcurrentMap<HistoryAccessOption, MetricDirectorySchema> fullSchemas = new ConcurrentHashMap<>();

		/**
		 * Creates a {@link IMetricSchemaRetriever} reading from a {@link MetricSchemaIndex} with the given name.
		 */
		public IndexBasedMetricSchemaRetriever(String indexName, ProjectStorageSystem projectStorageSystem) {
			CCSMAssert.isNotNull(indexName);
			CCSMAssert.isNotNull(projectStorageSystem);
			this.indexName = indexName;
			this.projectStorageSystem = projectStorageSystem;
		}

		@Override
		public MetricDirectorySchema getFullMetricSchema(HistoryAccessOption options) throws StorageException {
			// Opening the index happens only on a cache miss. A StorageException from opening or
			// reading passes through to the caller.
			MetricDirectorySchema result = CollectionUtils
					.computeIfAbsentWithException(fullSchemas, options, opts -> projectStorageSystem.openProjectIndex(
							MetricSchemaIndex.class, indexName, opts).getFullSchema());
			// A null schema would not be stored in a ConcurrentHashMap, so this assertion
			// documents that the index is expected to always deliver a schema.
			CCSMAssert.isNotNull(result, "Assuming that the schema returned for an index is never null.");
			return result;
		}

	}

	/**
	 * Special implementation of {@link IMetricSchemaRetriever} that always returns the {@link MetricDirectorySchema#EMPTY}
	 * schema.
	 */
	final class EmptySchemaRetriever implements IMetricSchemaRetriever {

		@Override
		public MetricDirectorySchema getFullMetricSchema(HistoryAccessOption options) {
			// Because the full schema is empty, the hidden and public schemas derived from it are
			// empty as well.
			return MetricDirectorySchema.EMPTY;
		}
	}
}

package com.melnevo.core.metrics.schema;

import com.melnevo.core.metrics.source.IMetricSource;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * A timestamped view of a {@link MetricSchemaIndex}.
 */
public interface ITimestampedMetricSchemaIndex {
	/**
	 * Returns the public schema at the timestamp of this view.
	 */
	@Nullable
	MetricDirectorySchema getPublicSchema() throws StorageException;

	/**
	 * Returns the full schema at the timestamp of this view.
	 */
	@Nullable
	MetricDirectorySchema getFullSchema() throws StorageException;

	/**
	 * Returns either the public or the full schema at the timestamp of this view.
	 */
	@Nullable
	MetricDirectorySchema findSchema(boolean publicSchema) throws StorageException;

	/**
	 * Returns either the public or the full schema at the timestamp of this view.
	 */
	MetricDirectorySchema getSchema(boolean publicSchema) throws StorageException;

	/**
	 * Stores the full schema at this view's timestamp. Public and hidden parts are derived from it
	 * on read.
	 */
	void setSchema(MetricDirectorySchema schema) throws StorageException;

	/**
	 * An empty list is returned when no sources are stored at or before the timestamp.
	 */
	List<IMetricSource> getMetricSources() throws StorageException;

	/**
	 * Stores the sources at this view's timestamp; later reads resolve to the nearest earlier
	 * stored timestamp.
	 */
	void setMetricSources(List<IMetricSource> metricSources) throws StorageException;
}

package com.melnevo.core.metrics.schema;

import com.melnevo.core.metrics.source.IMetricSource;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * Interface describing the access to a specific metric schema index that is stored per timestamp
 */
public interface ITimestampedMetricSchemaIndex {

	/**
	 * Returns the schema of the current revision files excluding hidden metrics or {@code null} if no schema could be
	 * loaded.
	 */
	@Nullable
	MetricDirectorySchema getPublicSchema() throws StorageException;

	/**
	 * Returns the schema, including hidden metrics, or if it has no schema, the public schema.
	 */
	@Nullable
	MetricDirectorySchema getFullSchema() throws StorageException;

	/**
	 * Returns the current schema, either public or all including hidden metrics, or {@code null} if no schema could be
	 * loaded.
	 */
	@Nullable
	MetricDirectorySchema findSchema(boolean publicOnly) throws StorageException;

	/**
	 * Returns the current schema, either public or all including hidden metrics, or throws if no schema could be
	 * loaded.
	 */
	MetricDirectorySchema getSchema(boolean publicOnly) throws StorageException;

	/**
	 * Sets the current metric schema, including hidden metrics.
	 */
	void setSchema(MetricDirectorySchema schema) throws StorageException;

	/**
	 * Returns the metric sources for the schema of this commit.
	 */
	List<IMetricSource> getMetricSources() throws StorageException;

	/**
	 * Sets the metric sources of this commit.
	 */
	void setMetricSources(List<IMetricSource> metricSources) throws StorageException;

	/**
	 * Locks this index with a global, shared (re-)entrant lock and runs the provided {@link RunnableWithException}.
	 * Locking consistently ensures that multiple analyze requests to the schema only access it in serial manner.
	 */
	<E extends Exception> void runLocked(RunnableWithException<E> runnable) throws E;

	/**
	 * Locks this index with a global, shared (re-)entrant lock and computes using the provided
	 * {@link SupplierWithException}. Locking consistently ensures that multiple analyze requests to the schema only
	 * access it in serial manner.
	 */
	<T, E extends Exception> T computeLocked(SupplierWithException<T, E> supplier) throws E;

}

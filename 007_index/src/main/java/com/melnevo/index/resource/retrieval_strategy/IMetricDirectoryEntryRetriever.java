package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Functional interface for obtaining a {@link MetricDirectoryEntry}.
 */
public interface IMetricDirectoryEntryRetriever {

	/** Returns the {@link MetricDirectoryEntry} of the given path. */
	@Nullable
	MetricDirectoryEntry getMetricDirectoryEntry(String path) throws StorageException;
}

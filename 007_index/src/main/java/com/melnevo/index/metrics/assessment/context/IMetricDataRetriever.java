/*
 * Looks up metric schema entries, directory entries and single metric values by path and history
 * access option, and reports absence as an empty Optional.
 */
package com.melnevo.index.metrics.assessment.context;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A wrapper for various store objects offering functionality to retrieve data from the index.
 */
public interface IMetricDataRetriever {

    Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) throws StorageException;

    /**
     * Empty when no entry exists for that path under the given history access option.
     */
    Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
            throws StorageException;

    /**
     * The default answers with a full entry lookup; implementations may override it with a cheaper
     * existence check.
     */
    default boolean hasDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
            throws StorageException {
        return getDirectoryEntry(uniformPath, historyAccessOption).isPresent();
    }
    Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath, HistoryAccessOption historyAccessOption)
            throws StorageException;
}

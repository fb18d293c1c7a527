package com.melnevo.index.metrics.assessment.context;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdBase;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A context providing functionality to retrieve data from the index while assessing a threshold and using it for the
 * metric computation.
 */
public interface IMetricEvaluationContext {

    /**
     * Sets the history access option for fetching the current metric data.
     * Simply ensures that the {@link IMetricDataRetriever#getDirectoryEntry(String, HistoryAccessOption)} function
     * can be called without explicitly handing over the same arguments over and over again.
     */
    void setCurrentHistoryAccessOption(HistoryAccessOption currentHistoryAccessOption);

    /**
     * Sets the history access option for fetching the baseline metric data.
     * Simply ensures that the {@link IMetricDataRetriever#getDirectoryEntry(String, HistoryAccessOption)} function
     * can be called without explicitly handing over the same arguments over and over again.
     */
    void setBaselineHistoryAccessOption(HistoryAccessOption baselineHistoryAccessOption);

    /**
     * Whether the metric directory entry can be accessed for the given current history access option.
     */
    boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException;
    /**
     * Resolves the schema entry for the metric the threshold refers to; empty when the metric is
     * unknown.
     */
    Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold)
            throws StorageException;
    Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
                                                                       EMetricSchemaSource metricSchemaSource) throws StorageException;
    /**
     * Uses the access option set through setCurrentHistoryAccessOption, which must be called
     * first.
     */
    Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
            throws StorageException;
    /**
     * Uses the access option set through setBaselineHistoryAccessOption; an empty result leads the
     * computations to report no trend and an empty delta.
     */
    Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
            throws StorageException;
    /**
     * Explicit variant for reading a metric from a chosen schema source and point in history,
     * independent of the stored access options.
     */
    Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath, EMetricSchemaSource metricSchemaSource, HistoryAccessOption historyAccessOption)
            throws StorageException;

    /**
     * Returns the {@link MetricDirectoryEntry} for the given path, {@link EMetricSchemaSource} and {@link HistoryAccessOption}
     *
     * @param uniformPath path for which the {@link MetricDirectoryEntry} is requested
     * @param metricSchemaSource specifies the metric source
     * @param historyAccessOption builds a history window with which the index data is retrieved
     */
    Optional<MetricDirectoryEntry> getMetricDirectoryEntry(String uniformPath,
                                                           EMetricSchemaSource metricSchemaSource,
                                                           HistoryAccessOption historyAccessOption) throws StorageException;
    /**
     * Derives the path under which the threshold is evaluated.
     */
    String getThresholdPath(EvaluatedMetricThreshold threshold);

    /**
     * Maps a uniform path onto the path used for threshold evaluation.
     */
    String getThresholdPath(String uniformPath);
}

/*
 * Resolves one threshold, named by configuration, group and display name, against a project's
 * stored threshold configurations. It keeps the evaluated result with those three names for JSON
 * output. The static factory gets an evaluator for the configuration name and asks it for the
 * threshold. The private constructor is called only from that factory, so each instance built this
 * way holds a found threshold.
 */
package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import org.solmerio.engine.persistence.store.StorageException;

/** Wraps a {@link EvaluatedMetricThreshold} and accepts a fixed metric/groupName combination. */
public class EvaluatedMetricThresholdPath {

    @JsonProperty("thresholdConfigurationName")
    private final String thresholdConfigurationName;

    @JsonProperty("thresholdGroupName")
    private final String thresholdGroupName;

    @JsonProperty("thresholdDisplayName")
    private final String thresholdDisplayName;

    /**
     * Holds the threshold with its yellow and red values as the evaluator read them.
     */
    @JsonProperty("metricThreshold")
    private final EvaluatedMetricThreshold metricThreshold;

    private EvaluatedMetricThresholdPath(String thresholdConfigurationName, String thresholdGroupName, String thresholdDisplayName,
                                         EvaluatedMetricThreshold metricThreshold) {
        this.thresholdConfigurationName = thresholdConfigurationName;
        this.thresholdGroupName = thresholdGroupName;
        this.thresholdDisplayName = thresholdDisplayName;
        this.metricThreshold = metricThreshold;
    }

    /** @return new {@link EvaluatedMetricThreshold} path if it could be resolved */
    public static EvaluatedMetricThresholdPath create(String thresholdConfigurationName, String thresholdGroupName,
                                                      String thresholdDisplayName, IStorageInfo projectHandle,
                                                      MetricSchemaRetrieverFactory schemaRetrieverFactory) throws MetricThresholdConfigurationException, StorageException {
        // The evaluator builds its threshold map on first use, so a failure in computing the
        // configuration's groups appears in the next call.
        MetricThresholdEvaluator thresholdEvaluator = ProjectThresholdConfigurationUtils
                .getThresholdEvaluator(
                        thresholdConfigurationName, projectHandle, schemaRetrieverFactory
                );
        // The display name goes first and the group second. An empty result, meaning no such pair
        // in the configuration's transitive groups, becomes a
        // MetricThresholdConfigurationException naming both.
        return new EvaluatedMetricThresholdPath(thresholdConfigurationName, thresholdGroupName, thresholdDisplayName,
                thresholdEvaluator.evaluateThreshold(thresholdDisplayName, thresholdGroupName)
                        .orElseThrow(() -> new MetricThresholdConfigurationException(
                                "Failed to evaluate threshold configuration for '" + thresholdGroupName + "' and '"
                                        + thresholdDisplayName + "'"))
        );
    }
}

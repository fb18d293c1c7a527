package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.MethodPrioritizationInputData;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for prioritization metrics.
 * <p>
 * Each metric computes a raw score per method, then normalizes it.
 * Supports metric-specific statistics collection (e.g. min/max ranges).
 * <h3>Contract</h3>
 * <ol>
 *   <li>{@link #collectStatistics(double)} — called during the gathering phase of the metric computation to compute in-batch ranges/values</li>
 *   <li>{@link #normalize(double)} — called per prioritization method during scoring</li>
 * </ol>
 */

public interface IPrioritizationMetric {

    /**
     * Identifies which configured metric this instance computes.
     */
    EPrioritizationMetric getIdentifier();

    /**
     * Configured weight for this metric.
     */
    double getWeight();

    /**
     * Prepares metric-specific batch data before the collect phase.
     * Override for metrics that need to load project-level data (e.g. findings) once per batch
     * rather than per method. The default implementation does nothing.
     */
    default void prepare(List<AssessedTgaData.AssessedMethodData> methods, MetricComputationContext context) throws StorageException {
        // Override for metrics that need batch-level data loading.
    }

    /**
     * Releases batch data loaded by {@link #prepare}. Called after each batch is scored,
     * allowing subclasses to reset caches and free memory. The default implementation does nothing.
     * Subclasses holding batch-specific data must reset it here so it can be garbage collected.
     */
    default void releaseBatchData() {
        // Override for metrics that hold batch-level data.
    }

    /**
     * Computes the raw metric value for a single method.
     */
    double computeRawValue(MethodPrioritizationInputData sharedInput, AssessedTgaData.AssessedMethodData method);

    /**
     * Updates metric-specific ranges, corpus statistics and values for the current in-batch values collected earlier
     */
    void collectStatistics(double rawValue);

    /**
     * Normalizes the raw value using the statistics collected before.
     * Must be called after the gathering phase, when ranges/values are available.
     *
     * @return normalized value
     */
    double normalize(double rawValue);
}

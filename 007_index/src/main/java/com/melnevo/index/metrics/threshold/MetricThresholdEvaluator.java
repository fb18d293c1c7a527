package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Class to support getting the effective yellow and red threshold values in a given metric threshold group of the
 * given metric threshold configuration.
 * <p>
 * The thresholds of all transitive groups of the configuration are cached on first use.
 */
public class MetricThresholdEvaluator {

    /**
     * The threshold configuration we are looking at.
     */
    private final MetricThresholdConfiguration thresholdConfiguration;

    /**
     * A map of the metric thresholds in the current configuration.
     */
    private Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMap;

    /**
     * Creates object encapsulating a specialized threshold configuration.
     *
     * @param metricThresholdConfiguration The specialized threshold configuration to wrap.
     */
    public MetricThresholdEvaluator(@NonNull MetricThresholdConfiguration metricThresholdConfiguration) {
        CCSMAssert.isNotNull(metricThresholdConfiguration);
        thresholdConfiguration = metricThresholdConfiguration;
    }

    /**
     * @return the threshold configuration this evaluator wraps.
     */
    public MetricThresholdConfiguration getThresholdConfiguration() {
        return thresholdConfiguration;
    }

    /**
     * Evaluates the specified threshold.
     *
     * @return            an {@link EvaluatedMetricThreshold} that contains the threshold and its yellow and red values, or {@link Optional#empty()}
     *                        if the given threshold could not be found in the configuration at all.
     * @throws            MetricThresholdConfigurationException if the threshold groups of the configuration cannot be computed
     * @param thresholdName the threshold name to be looked for
     * @param groupName the group name to be looked for
     */
    public Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdName, String groupName)
            throws MetricThresholdConfigurationException {
        ensureCacheInitialized();

        MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(groupName, thresholdName);
        // The lookup key is the group name plus the threshold name. Groups that are reached
        // transitively are also in the cache, so a threshold inherited from another group can be
        // found under that group's name.
        MetricThreshold thresholdInCurrentConfiguration = cachedThresholdMap.get(thresholdIdentifier);
        if (thresholdInCurrentConfiguration == null) {
            return Optional.empty();
        } else {
            // The returned yellow and red values are read from the cached threshold object at call
            // time. Changes made to that object later are visible in subsequent evaluations.
            return Optional.of(new EvaluatedMetricThreshold(thresholdInCurrentConfiguration,
                    thresholdInCurrentConfiguration.getThresholdYellow(),
                    thresholdInCurrentConfiguration.getThresholdRed()));
        }
    }

    /**
     * Fills the {@link #cachedThresholdMap} from the MetricThreshold groups of the configuration, if not done yet.
     *
     * @throws MetricThresholdConfigurationException
     *             if the threshold groups of the configuration cannot be computed.
     */
    private synchronized void ensureCacheInitialized() throws MetricThresholdConfigurationException {
        if (cachedThresholdMap != null) {
            return;
        }
        cachedThresholdMap = createCacheForConfiguration(thresholdConfiguration);
    }

    /**
     * Fills an internal map from the MetricThreshold groups of the configurationEntry with the corresponding
     * thresholds.
     *
     * @throws MetricThresholdConfigurationException
     *             if the threshold groups of the configuration cannot be computed.
     */
    private static Map<MetricThresholdIdentifier, MetricThreshold> createCacheForConfiguration(
            MetricThresholdConfiguration configurationEntry) throws MetricThresholdConfigurationException {
        // Thresholds from all transitive groups are flattened into one map. If two entries have
        // equal identifiers, the later group in the list overwrites the earlier one.
        List<MetricThresholdGroup> metricThresholdGroups = configurationEntry.computeTransitiveMetricThresholdGroups();

        Map<MetricThresholdIdentifier, MetricThreshold> thresholdMap = new HashMap<>();
        for (MetricThresholdGroup metricGroup : metricThresholdGroups) {
            for (MetricThreshold metricThresholdInGroup : metricGroup.getMetricThresholdList()) {
                thresholdMap.put(new MetricThresholdIdentifier(metricGroup, metricThresholdInGroup),
                        metricThresholdInGroup);
            }
        }

        return thresholdMap;
    }

}

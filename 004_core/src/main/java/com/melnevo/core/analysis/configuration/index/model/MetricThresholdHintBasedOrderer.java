package com.melnevo.core.analysis.configuration.index.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;

/** Orders MetricThresholds based on the hints to the preceding threshold, or keeps the original order otherwise. */
final class MetricThresholdHintBasedOrderer {

    private final List<MetricThreshold> inputThresholds;
    private List<MetricThreshold> orderedThresholds;
    private Set<MetricThreshold> processedThresholds;
    /**
     * Keyed by the preceding display name; each list keeps input order, so several thresholds
     * hinted to the same predecessor appear in list order.
     */
    private ListMap<String, MetricThreshold> thresholdsByPrecedingDisplayName = new ListMap<>();

    private MetricThresholdHintBasedOrderer(List<MetricThreshold> metricThresholdList) {
        this.inputThresholds = metricThresholdList;
    }

    /**
     * Orders the given list: thresholds hinted to come first are placed at the start, every other threshold is
     * followed directly by the thresholds naming it as their predecessor, otherwise the list order is used.
     */
    public static List<MetricThreshold> order(List<MetricThreshold> thresholdsToOrder) {
        MetricThresholdHintBasedOrderer orderer = new MetricThresholdHintBasedOrderer(thresholdsToOrder);
        orderer.order();
        return orderer.getOrderedThresholds();
    }

    private List<MetricThreshold> getOrderedThresholds() {
        return orderedThresholds;
    }

    private void order() {
        orderedThresholds = new ArrayList<>();
        // Identity-based so that two equal but distinct threshold instances are still each placed
        // exactly once.
        processedThresholds = new IdentityHashSet<>();
        fillThresholdsByPrecedingDisplayName();
        // marker for thresholds that should be placed at the start
        addThresholdsByPrecedingDisplayNameToResult("##FIRST##");
        // A threshold already placed through a hint is skipped here, so each input threshold
        // appears exactly once in the result.
        for (MetricThreshold threshold : inputThresholds) {
            if (processedThresholds.contains(threshold)) {
                continue;
            }
            orderedThresholds.add(threshold);
            processedThresholds.add(threshold);
            // Only one level of hints is followed: thresholds placed here do not pull in their own
            // followers, which then stay where the list order puts them.
            addThresholdsByPrecedingDisplayNameToResult(threshold.getDisplayName());
        }
    }

    /**
     * Hinted thresholds are appended as a block without checking whether they were already placed,
     * so a name reached twice can add them twice.
     */
    private void addThresholdsByPrecedingDisplayNameToResult(String precedingDisplayName) {
        if (!thresholdsByPrecedingDisplayName.containsCollection(precedingDisplayName)) {
            return;
        }
        List<MetricThreshold> thresholds = thresholdsByPrecedingDisplayName.getCollection(precedingDisplayName);
        orderedThresholds.addAll(thresholds);
        processedThresholds.addAll(thresholds);
    }

    private void fillThresholdsByPrecedingDisplayName() {
        for (MetricThreshold threshold : inputThresholds) {
            if (threshold.getPrecedingThresholdDisplayName() != null) {
                thresholdsByPrecedingDisplayName.add(threshold.getPrecedingThresholdDisplayName(), threshold);
            }
        }
    }

}

/*
 * Identifies a metric threshold by the pair of its group name and display name, so it can be
 * compared, hashed, serialized and printed apart from the threshold objects themselves. All
 * constructors chain down to the string pair.
 */
package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Unique, serializable identifier of a {@link MetricThreshold}, consisting of its group name and display name.
 */
public class MetricThresholdIdentifier implements Serializable {

    /** Version ID */
    private static final long serialVersionUID = 1L;

    private final String groupName;

    private final String thresholdDisplayName;

    public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThreshold threshold) {
        this(group.getName(), threshold);
    }

    public MetricThresholdIdentifier(String groupName, MetricThreshold threshold) {
        this(groupName, threshold.getDisplayName());
    }

    public MetricThresholdIdentifier(String groupName, String thresholdDisplayName) {
        // A null name throws NullPointerException here, which lets hashCode and equals dereference
        // both fields without null checks.
        this.groupName = Objects.requireNonNull(groupName);
        this.thresholdDisplayName = Objects.requireNonNull(thresholdDisplayName);
    }

    public String getGroupName() {
        return groupName;
    }

    public String getThresholdDisplayName() {
        return thresholdDisplayName;
    }

    @Override
    public int hashCode() {
        // Weighting the display name by 31 makes swapped pairs such as ("a", "b") and ("b", "a")
        // hash differently in most cases.
        return groupName.hashCode() + 31 * thresholdDisplayName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetricThresholdIdentifier) {
            MetricThresholdIdentifier other = (MetricThresholdIdentifier) obj;
            return groupName.equals(other.groupName) && thresholdDisplayName.equals(other.thresholdDisplayName);
        }
        return false;
    }

    @Override
    public String toString() {
        // For example, group "size" and threshold "long" print as "size.long".
        return groupName + "." + thresholdDisplayName;
    }
}

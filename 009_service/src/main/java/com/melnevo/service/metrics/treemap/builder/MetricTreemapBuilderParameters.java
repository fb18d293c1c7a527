package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable settings that control filtering and coloring for a metric treemap.
 */
public class MetricTreemapBuilderParameters {

    /**
     * Represents that the custom minimum or maximum value for the value range has not been
     * specified, i.e. the min/max value will be determined dynamically based on the instance(s) to
     * visualize
     */
    public static final int DEFAULT_VALUE_LIMIT = -1;

    /** Pattern for entries to include in the tree map, may be null */
    public final @Nullable Pattern includePattern;

    /** Pattern for entries to exclude from the tree map, may be null */
    public final @Nullable Pattern excludePattern;

    /** Index of the metric to use for coloring, negative if no color metric is used */
    public final int colorMetricIndex;

    /** Default value for the {@link #colorMetricIndex} */
    public final Object colorMetricDefault;

    /** Base color for leaf nodes without color indicator */
    public final Color baseColor;

    /**
     * The custom minimum value for the value range, or {@value DEFAULT_VALUE_LIMIT} if no custom
     * minimum value has been defined
     */
    private double customMinValue = DEFAULT_VALUE_LIMIT;

    /**
     * The custom maximum value for the value range, or {@value DEFAULT_VALUE_LIMIT} if no custom
     * maximum value has been defined
     */
    private double customMaxValue = DEFAULT_VALUE_LIMIT;

    /**
     * Passed on to ETrafficLightColor.getColor when assessments are colored.
     */
    private boolean enableColorBlindMode;

    public MetricTreemapBuilderParameters(@Nullable Pattern includePattern, @Nullable Pattern excludePattern,
                                          int colorMetricIndex, Object colorMetricDefault, Color baseColor,
                                          double customMinValue, double customMaxValue, boolean enableColorBlindMode) {
        this.includePattern = includePattern;
        this.excludePattern = excludePattern;
        this.colorMetricIndex = colorMetricIndex;
        this.colorMetricDefault = colorMetricDefault;
        this.baseColor = baseColor;
        this.customMinValue = customMinValue;
        this.customMaxValue = customMaxValue;
        this.enableColorBlindMode = enableColorBlindMode;
    }

    public MetricTreemapBuilderParameters(Pattern includePattern, Pattern excludePattern, int colorMetricIndex,
                                          Object colorMetricDefault, Color baseColor) {
        this(includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor, DEFAULT_VALUE_LIMIT,
                DEFAULT_VALUE_LIMIT, false);
    }

    public MetricTreemapBuilderParameters(Pattern includePattern, Pattern excludePattern, int colorMetricIndex,
                                          Object colorMetricDefault, Color baseColor, boolean enableColorBlindMode) {
        this(includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor, DEFAULT_VALUE_LIMIT,
                DEFAULT_VALUE_LIMIT, enableColorBlindMode);
    }

    /**
     * Returns true if a minimum value for the color coding has been specified, otherwise false.
     * Note: If this method returns false, the minimum value for the color coding will be determined
     * based on the instance(s) to visualize
     */
    public boolean customMinimumValueDiffersFromDefault() {
        // An exact comparison with -1: a user who explicitly chooses -1 as a bound cannot be told
        // apart from "not set".
        return customMinValue != DEFAULT_VALUE_LIMIT;
    }

    /**
     * Returns true if a maximum value for the color coding has been specified, otherwise false.
     * Note: If this method returns false, the maximum value for the color coding will be determined
     * based on the instance(s) to visualize
     */
    public boolean customMaximumValueDiffersFromDefault() {
        // Same as for the minimum: an explicit -1 maximum is treated as not set.
        return customMaxValue != DEFAULT_VALUE_LIMIT;
    }

    public double getCustomMinValue() {
        return customMinValue;
    }

    public double getCustomMaxValue() {
        return customMaxValue;
    }

    public boolean isColorBlindModeEnabled() {
        return enableColorBlindMode;
    }

}

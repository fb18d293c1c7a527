/*
 * Holds the query parameters of a single-metric delta request. JAX-RS fills each field from the
 * query parameter named by its constant, and the Swagger @Parameter annotation publishes the
 * matching description text. The getters only return the fields; there are no setters, so values
 * come from request injection alone.
 */
package com.melnevo.service.merge_request.metrics;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

public class SingleMetricDeltaQueryOptions {

    /**
     * Names and descriptions are constants because annotation attributes must be compile-time
     * constants; renaming a parameter string changes the public query API.
     */
    private static final String COLOR_BLIND_MODE_PARAMETER = "color-blind-mode";
    private static final String COLOR_BLIND_MODE_PARAMETER_DESCRIPTION = "Whether color-blind mode is enabled.";
    private static final String HIDE_REFACTORED_ENTRIES_PARAMETER = "hide-refactored-entries";
    private static final String HIDE_REFACTORED_ENTRIES_DESCRIPTION =
            "Whether moved or renamed entries should be resolved (heuristically).";
    private static final String FILTER_UNCHANGED_ENTRIES_PARAMETER = "filter-unchanged-entries";
    private static final String FILTER_UNCHANGED_ENTRIES_DESCRIPTION = "Whether only changed entries should be displayed.";
    private static final String SHOW_DELETED_ENTRIES_PARAMETER = "show-deleted-entries";
    private static final String SHOW_DELETED_ENTRIES_DESCRIPTION =
            "Whether deleted entries should be displayed. Compares the absolute value at the start to the metric's " +
                    "default value.";
    private static final String THRESHOLD_CONFIGURATION_PARAMETER = "threshold-configuration";
    private static final String THRESHOLD_CONFIGURATION_DESCRIPTION = "Threshold configuration of the metric.";
    private static final String METRIC_GROUP_PARAMETER = "metric-group";
    private static final String METRIC_GROUP_DESCRIPTION = "Metric group of the metric.";
    private static final String METRIC_NAME_PARAMETER = "metric-name";
    private static final String METRIC_NAME_DESCRIPTION = "Display name of the metric.";
    private static final String CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_PARAMETER = "calculate-entry-based-delta-percentage";
    private static final String CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_DESCRIPTION = "Whether the delta percentage " +
            "calculation should be based on the maximum encountered delta (false) or on the old metric value of " +
            "the entry (true)\n";


    /**
     * Free-form strings, not validated here; each stays null when the request omits it.
     */
    @Parameter(description = THRESHOLD_CONFIGURATION_DESCRIPTION)
    @QueryParam(THRESHOLD_CONFIGURATION_PARAMETER)
    private String thresholdConfiguration;

    @Parameter(description = METRIC_GROUP_DESCRIPTION)
    @QueryParam(METRIC_GROUP_PARAMETER)
    private String metricGroup;

    @Parameter(description = METRIC_NAME_DESCRIPTION)
    @QueryParam(METRIC_NAME_PARAMETER)
    private String metricName;

    /**
     * The flags are primitive booleans, so an omitted parameter leaves false rather than null.
     */
    @Parameter(description = COLOR_BLIND_MODE_PARAMETER_DESCRIPTION)
    @QueryParam(COLOR_BLIND_MODE_PARAMETER)
    private boolean colorBlindModeEnabled;

    @Parameter(description = HIDE_REFACTORED_ENTRIES_DESCRIPTION)
    @QueryParam(HIDE_REFACTORED_ENTRIES_PARAMETER)
    private boolean hideRefactoredEntries;

    @Parameter(description = FILTER_UNCHANGED_ENTRIES_DESCRIPTION)
    @QueryParam(FILTER_UNCHANGED_ENTRIES_PARAMETER)
    private boolean filterUnchangedEntries;

    @Parameter(description = SHOW_DELETED_ENTRIES_DESCRIPTION)
    @QueryParam(SHOW_DELETED_ENTRIES_PARAMETER)
    private boolean showDeletedEntries;

    @Parameter(description = CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_DESCRIPTION)
    @QueryParam(CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_PARAMETER)
    private boolean calculateEntryBasedDeltaPercentage;

    /**
     * Returns the injected value as is; a missing parameter gives null for strings and false for
     * flags.
     */
    public String getThresholdConfiguration() {
        return thresholdConfiguration;
    }

    public String getMetricGroup() {
        return metricGroup;
    }

    public String getMetricName() {
        return metricName;
    }

    public boolean isColorBlindModeEnabled() {
        return colorBlindModeEnabled;
    }

    public boolean isHideRefactoredEntries() {
        return hideRefactoredEntries;
    }

    public boolean isFilterUnchangedEntries() {
        return filterUnchangedEntries;
    }

    public boolean isShowDeletedEntries() {
        return showDeletedEntries;
    }

    public boolean isCalculateEntryBasedDeltaPercentage() {
        return calculateEntryBasedDeltaPercentage;
    }
}

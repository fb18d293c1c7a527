/*
 * Holds the summary-type and violation-threshold query parameters for treemap and file-based
 * metric summaries. JAX-RS fills them through the no-argument constructor, and other code can
 * build them directly with the two-argument constructor.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.service.issues.EFileBasedSummaryType;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/** Common query parameters used for treemap and file-based metric summaries. */
public class TreemapSummaryQueryOptions {

    @Parameter(description = "Specifies how the statistics information displayed in the subtitle should be calculated.")
    @QueryParam(value = "summary-type")
    private EFileBasedSummaryType summaryType;

    /**
     * There is no default value, so an absent parameter leaves the threshold at 0.0 and the
     * summary type at null.
     */
    @Parameter(description = "Specifies a threshold for numeric metric summaries. "
            + "The percent of files/area that violate the given threshold will be displayed in the summary.")
    @QueryParam(value = "violation-threshold")
    private double violationThreshold;

    public TreemapSummaryQueryOptions(EFileBasedSummaryType summaryType, double violationThreshold) {
        this.summaryType = summaryType;
        this.violationThreshold = violationThreshold;
    }

    public TreemapSummaryQueryOptions() {
        // Empty constructor is needed by the jax-rs bean param.
    }

    public EFileBasedSummaryType getSummaryType() {
        return summaryType;
    }

    public double getViolationThreshold() {
        return violationThreshold;
    }
}

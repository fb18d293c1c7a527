package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.issues.EFileBasedSummaryType;

import java.util.DoubleSummaryStatistics;

public class TreemapSummaryUtils {
    public static DoubleSummaryStatistics calculateStatisticsToAdd(EFileBasedSummaryType summaryType,
                                                                double violationThreshold,
                                                                boolean lowIsViolating,
                                                                double colorMetricValue,
                                                                Double areaMetricValue) {
        // The threshold is inclusive on both sides: with low being bad, a value equal to the
        // threshold counts as violating.
        boolean isViolating =
                (lowIsViolating && colorMetricValue <= violationThreshold) || (!lowIsViolating && colorMetricValue >= violationThreshold);
        // The count carries the weight, so when these statistics are combined, the overall average
        // is weighted by area or by node count.
        DoubleSummaryStatistics statistics = switch (summaryType) {
                // Build the average based statistics object with the following details:
                // count = area, sum = colorMetricValue * areaMetricValue, average =
                // colorMetricValue, minimum = colorMetricValue, maximum = colorMetricValue
            case AVERAGE_BASED ->
                    new DoubleSummaryStatistics((long) ((double) areaMetricValue),
                            colorMetricValue, colorMetricValue, colorMetricValue * (double) areaMetricValue);
                // Build the node based statistics object with the following details:
                // count = 1, sum = isViolating ? 1 : 0, average =
                // isViolating ? 1 : 0, minimum = 0, maximum = 1
            case NODE_BASED -> new DoubleSummaryStatistics(1, 0, 1, isViolating ? 1 : 0);
                // Build the area based statistics object with the following details:
                // count = area, sum = isViolationg ? area : 0, average = isViolating ? 1 : 0,
                // minimum = 0, maximum = 1
            case AREA_BASED -> new DoubleSummaryStatistics((long) ((double) areaMetricValue), 0,
                    areaMetricValue, isViolating ? areaMetricValue : 0);
        };
        return statistics;
    }
}

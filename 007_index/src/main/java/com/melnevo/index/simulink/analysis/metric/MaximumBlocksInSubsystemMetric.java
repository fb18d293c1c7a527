/*
 * Finds the largest number of non-commented sub-blocks held by any one container of a Simulink
 * model, considering the model root and each SubSystem block from a depth-first listing. Counting
 * is delegated to MaximumBlocksInSubsystemFinding.countIgnoringCommentedBlocks, so this metric and
 * that finding use one definition of what is counted. The annotation declares MAX aggregation for
 * the value.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the maximum number of blocks included in a subsystem.
 */
@SimulinkMetricAnalysis(name = "Maximum Blocks in Subsystem", description = "Counts the maximum number of blocks in a subsystem for a model.", internalName = "#max-blocks-in-subsystem", metricProperties = {}, qualityIndicator = "Structure", aggregation = MetricDirectorySchemaEntry.EAggregation.MAX)
public class MaximumBlocksInSubsystemMetric extends SimulinkMetricAnalysisBase {

    @Override
    public Double calculateMetricValue(SimulinkModel model) {
        // The root's own sub-blocks seed the maximum, so a model without any subsystem still
        // reports its top-level count rather than 0.
        long maxBlocksInSubsytem = MaximumBlocksInSubsystemFinding
                .countIgnoringCommentedBlocks(model.getSubBlocks());

        for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
                Collections.singleton("SubSystem"), true, false)) {
            // Example: if the root holds 5 counted blocks and two subsystems hold 3 and 8, the
            // running maximum goes 5, then 5, then 8, and 8.0 is returned.
            maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem,
                    MaximumBlocksInSubsystemFinding.countIgnoringCommentedBlocks(block.getSubBlocks()));
        }
        return (double) maxBlocksInSubsytem;
    }
}

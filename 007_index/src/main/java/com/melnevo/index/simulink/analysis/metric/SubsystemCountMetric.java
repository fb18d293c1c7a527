/*
 * Counts SubSystem blocks in a Simulink model by listing them depth first through SimulinkUtils
 * and returning the size of that list as a Double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of subsystems in a Simulink model.
 */
@SimulinkMetricAnalysis(name = "Subsystems", description = "Counts the number of subsystems in a model.", internalName = "#subsystems", metricProperties = {}, qualityIndicator = "Structure")
public class SubsystemCountMetric extends SimulinkMetricAnalysisBase {

    @Override
    public Double calculateMetricValue(SimulinkModel model) {
        // NestingDepthMetric.getDeepestSubsystem uses the same listing call with both flags false,
        // so both metrics see the same set of subsystems, whereas MaximumBlocksInSubsystemMetric
        // passes true as the third argument.
        int subsystems = SimulinkUtils
                .listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem"), false, false).size();
        return (double) subsystems;
    }
}

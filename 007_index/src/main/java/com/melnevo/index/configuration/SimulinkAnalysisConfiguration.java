/*
 * Turns the Simulink metric and finding classes into descriptors when the object is constructed,
 * and holds eight configurable threshold pairs, one per count-style finding. At project creation
 * it fills a single trigger for SimulinkAnalysisRunner: the enabled metrics, the enabled findings,
 * and a Base64 string of the serialized thresholds of the enabled threshold findings, keyed by
 * simple class name. The simple-name lookup in getThresholdsConfigurationForAnalysis is shared by
 * the threshold map and by the finding property descriptions. A finding therefore gets thresholds
 * and the two threshold properties only if that lookup knows its class.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisRunner;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Collects metric and finding analysis definitions for the Simulink project.
 */
public class SimulinkAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

    //region Threshold parameters
    @ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
    private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

    /**
     * Every count-style threshold starts from the pair (10, 20); only nesting depth uses (3, 5).
     * The field names also appear as strings in the superclass's addFindingsToAnalysisGroups, so
     * renaming a field needs the same change there.
     */
    @ConfigExposed(name = "Library Link Count Thresholds", description = "Thresholds for library links.")
    private NumericThresholds libraryLinksThresholds = new NumericThresholds(10, 20);

    @ConfigExposed(name = "Loop Thresholds", description = "Thresholds for loops.")
    private NumericThresholds loopThresholds = new NumericThresholds(10, 20);

    @ConfigExposed(name = "MATLAB Function Thresholds", description = "Thresholds for MATLAB functions.")
    private NumericThresholds matlabFunctionThresholds = new NumericThresholds(10, 20);

    @ConfigExposed(name = "Maximum Blocks in Subsystem Thresholds", description = "Thresholds for maximum blocks in subsystem.")
    private NumericThresholds maximumBlocksInSubsystemThresholds = new NumericThresholds(10, 20);

    @ConfigExposed(name = "S-Function Thresholds", description = "Thresholds for S-functions.")
    private NumericThresholds sFunctionThresholds = new NumericThresholds(10, 20);

    @ConfigExposed(name = "Stateflow Charts Thresholds", description = "Thresholds for stateflow charts.")
    private NumericThresholds stateflowChartsThresholds = new NumericThresholds(10, 20);

    @ConfigExposed(name = "Subystem Thresholds", description = "Thresholds for subsystems.")
    private NumericThresholds subsystemThresholds = new NumericThresholds(10, 20);
    //endregion

    /**
     * Simulink-internal checks.
     */
    public static final String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

    /**
     * All metrics supported by default.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends SimulinkMetricAnalysisBase>[] AVAILABLE_METRICS = new Class[]{
            BlockCountMetric.class,
            StateCountMetric.class,
            MatlabFunctionCountMetric.class,
            MaximumBlocksInSubsystemMetric.class,
            NestingDepthMetric.class,
            SubsystemCountMetric.class,
            LibraryLinkCountMetric.class,
            LoopCountMetric.class,
            SFunctionCountMetric.class,
            StateflowChartCountMetric.class,
    };

    /**
     * All findings supported by default.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends SimulinkFindingAnalysisBase>[] AVAILABLE_FINDINGS = new Class[]{
            NestingDepthFinding.class,
            LibraryLinkCountFinding.class,
            LoopCountFinding.class,
            MatlabFunctionCountFinding.class,
            MaximumBlocksInSubsystemFinding.class,
            SFunctionCountFinding.class,
            StateflowChartCountFinding.class,
            SubsystemCountFinding.class
    };

    /**
     * Name of the finding property holding the red threshold.
     */
    public static final String RED_THRESHOLD_PROPERTY_NAME = "Red Threshold";

    /**
     * Name of the finding property holding the yellow threshold.
     */
    public static final String YELLOW_THRESHOLD_PROPERTY_NAME = "Yellow Threshold";

    /**
     * Init default set of metrics and findings.
     */
    public SimulinkAnalysisConfiguration() {
        // Field initializers have already run when the constructor body starts, so the threshold
        // fields are set when createFindingDescriptors calls the overridden
        // getFindingPropertyDescriptions. That override reads them.
        createMetricDescriptors(AVAILABLE_METRICS);
        // Metrics are registered before findings, and both lists keep the array order of
        // AVAILABLE_METRICS and AVAILABLE_FINDINGS.
        createFindingDescriptors(AVAILABLE_FINDINGS);
        autoExpose();
    }

    /**
     * Fills one trigger in steps and hands it to the proxy only at the end. configureMetrics and
     * configureFindings also register schema entries on the proxy as they go.
     */
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

        // The trigger is bound to SimulinkAnalysisRunner, and every parameter set below travels
        // with it.
        TriggerBuilder trigger = new TriggerBuilder(SimulinkAnalysisRunner.class);

        configureMetrics(proxy, trigger);
        // Enabled findings are placed in the findings schema under the SIMULINK_CHECK_CATEGORY
        // partition.
        configureFindings(proxy, trigger, SIMULINK_CHECK_CATEGORY);

        // Build threshold parameters
        HashMap<String, NumericThresholds> thresholdsMap = buildThresholdParametersMap();
        try {
            // The whole map is serialized with StorageUtils and Base64-encoded, so it fits into a
            // single string trigger parameter. An empty map, for example when every threshold
            // finding is disabled, is still serialized and set.
            trigger.setTriggerParameter("metricThresholds.serializedThresholds", Base64.getEncoder().encodeToString(StorageUtils.serialize(thresholdsMap)));
        } catch (StorageException e) {
            // The StorageException is wrapped so that configureProject only throws
            // ProjectConfigurationException, and no trigger is created in that case.
            throw new ProjectConfigurationException("IO Exception while serializing threshold parameters to pass them to analysis.", e);
        }

        // This comes last so that the metric, finding and threshold parameters are all on the
        // trigger when it is created.
        proxy.createTrigger(trigger);
    }

    /**
     * Maps the simple class name of each enabled threshold finding to its thresholds object. For
     * example, if only NestingDepthFinding and LoopCountFinding are enabled, the result has
     * exactly those two keys, holding nestingDepthThresholds and loopThresholds.
     */
    private HashMap<String, NumericThresholds> buildThresholdParametersMap() {

        HashMap<String, NumericThresholds> thresholdsMap = new HashMap<>();

        // Reads enablement from the descriptors at call time, so changes made to the configuration
        // after construction are reflected. Only subclasses of ThresholdFindingAnalysisBase pass
        // the second filter.
        Set<Class<? extends SimulinkFindingAnalysisBase>> enabledThresholdAnalyses = findingAnalyses.stream()
                // only enabled analyses
                .filter(pair -> pair.getSecond().getEnablement().isEnabled())
                // only threshold analyses
                .filter(pair -> ThresholdFindingAnalysisBase.class.isAssignableFrom(pair.getFirst()))
                .map(ImmutablePair::getFirst)
                .collect(Collectors.toSet());

        for (Class<? extends SimulinkFindingAnalysisBase> analysisClass : enabledThresholdAnalyses) {
            // Looks up by simple name, the same key under which the entry is stored.
            NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(analysisClass.getSimpleName());
            // A threshold finding that the lookup does not know is left out of the map instead of
            // being stored with a null value.
            if (thresholds != null)
                thresholdsMap.put(analysisClass.getSimpleName(), thresholds);
        }
        return thresholdsMap;
    }

    /**
     * Extends the base property list. It is called for each finding class while the constructor
     * runs createFindingDescriptors.
     */
    @Override
    protected PairList<String, String> getFindingPropertyDescriptions(
            Class<? extends SimulinkFindingAnalysisBase> findingClass) {
        PairList<String, String> descriptions = super.getFindingPropertyDescriptions(findingClass);

        // For example, NestingDepthFinding yields Value, Yellow Threshold and Red Threshold, while
        // a finding the lookup does not know keeps only the base Value entry.
        NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(findingClass.getSimpleName());
        if (thresholds == null)
            return descriptions;

        // The yellow entry is added before the red one, so the properties appear in that order
        // after Value.
        descriptions.add(YELLOW_THRESHOLD_PROPERTY_NAME, "The threshold for yellow findings of this type.");
        descriptions.add(RED_THRESHOLD_PROPERTY_NAME, "The threshold for red findings of this type.");
        return descriptions;
    }

    /**
     * Retrieves the thresholds configuration for an analysis class by its simple
     * class name. Returns null if no thresholds are configurable.
     */
    private NumericThresholds getThresholdsConfigurationForAnalysis(String simpleName) {
        // Matching is by simple name only, so any class whose simple name equals one of these
        // names receives the same thresholds object. The returned object is the live field, not a
        // copy.
        if (simpleName.equals(NestingDepthFinding.class.getSimpleName())) {
            return nestingDepthThresholds;
        } else if (simpleName.equals(LibraryLinkCountFinding.class.getSimpleName())) {
            return libraryLinksThresholds;
        } else if (simpleName.equals(LoopCountFinding.class.getSimpleName())) {
            return loopThresholds;
        } else if (simpleName.equals(MatlabFunctionCountFinding.class.getSimpleName())) {
            return matlabFunctionThresholds;
        } else if (simpleName.equals(MaximumBlocksInSubsystemFinding.class.getSimpleName())) {
            return maximumBlocksInSubsystemThresholds;
        } else if (simpleName.equals(SFunctionCountFinding.class.getSimpleName())) {
            return sFunctionThresholds;
        } else if (simpleName.equals(StateflowChartCountFinding.class.getSimpleName())) {
            return stateflowChartsThresholds;
        } else if (simpleName.equals(SubsystemCountFinding.class.getSimpleName())) {
            return subsystemThresholds;
        }

        // this is not a thresholds-based finding, therefore no thresholds configuration necessary
        return null;
    }
}

/*
 * Builds metric and finding descriptors from Simulink analysis classes by reading each class's
 * SimulinkMetricAnalysis or SimulinkFindingAnalysis annotation. Each class is kept paired with its
 * descriptor in one of two PairLists. A subclass fills these lists in its constructor. Later calls
 * use the pairs to add enabled metrics to the code metric schema, add enabled findings to the
 * findings schema, write their class names and value types as trigger parameters, and register the
 * descriptors with their quality indicators on a configuration template. A class without its
 * annotation fails the assertion in the lookup helpers, which are used by both the creation and
 * the registration paths.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This is the Simulink implementation for the abstract configuration for all
 * configuration that occurs during project registration.
 **/
public abstract class SimulinkAnalysisConfigurationBase extends AnalysisConfigurationBase {

    /**
     * Returns the analysis config annotation from a metric class.
     */
    public static SimulinkMetricAnalysis getMetricAnalysisAnnotation(Class<? extends SimulinkMetricAnalysisBase> metricClass) {
        // getAnnotation returns null when the annotation is absent. The assertion turns that into
        // a failure that names the class instead of a later NullPointerException.
        SimulinkMetricAnalysis annotation = metricClass.getAnnotation(SimulinkMetricAnalysis.class);
        CCSMAssert.isNotNull(annotation, "Metric annotation missing for " + metricClass);
        return annotation;
    }

    /**
     * Returns the analysis config annotation from a finding class.
     */
    public static SimulinkFindingAnalysis getFindingAnalysisAnnotation(Class<? extends SimulinkFindingAnalysisBase> findingClass) {
        // Same rule as for metrics: each finding class passed in must carry
        // SimulinkFindingAnalysis.
        SimulinkFindingAnalysis annotation = findingClass.getAnnotation(SimulinkFindingAnalysis.class);
        CCSMAssert.isNotNull(annotation, "Finding annotation missing for " + findingClass);
        return annotation;
    }

    /**
     * The metrics that were added to this configuration item. Keys are the
     * {@link Class}es of the {@link SimulinkMetricAnalysisBase}s, values the
     * {@link MetricDescriptor}s for the {@link SimulinkMetricAnalysisBase}.
     */
    protected final PairList<Class<? extends SimulinkMetricAnalysisBase>, MetricDescriptor> metricAnalyses = new PairList<>();

    /**
     * The analyses that were registered via Java class.
     */
    protected final PairList<Class<? extends SimulinkFindingAnalysisBase>, FindingDescriptor> findingAnalyses = new PairList<>();

    /**
     * Creates the metric definitions from a set of {@link SimulinkMetricAnalysisBase} classes.
     */
    @SuppressWarnings("unchecked")
    protected void createMetricDescriptors(Class<? extends SimulinkMetricAnalysisBase>[] availableMetrics) {
        // Each metric is added with the default code scope. The PairList keeps the array order,
        // which later decides the order of the metric trigger parameters.
        for (Class<? extends SimulinkMetricAnalysisBase> metricClass : availableMetrics) {
            SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricClass);
            MetricDescriptor descriptor = new MetricDescriptor(annotation.name(), annotation.description());
            addMetricDescriptor(descriptor, CodeScopeAware.DEFAULT_CODE_SCOPE);
            // Keeping the class next to its descriptor lets configureMetrics check enablement on
            // the descriptor and still report the class name and re-read its annotation.
            metricAnalyses.add(metricClass, descriptor);
        }
    }

    /**
     * Creates the findings definitions from a set of {@link SimulinkFindingAnalysisBase} classes.
     */
    @SuppressWarnings("unchecked")
    protected void createFindingDescriptors(Class<? extends SimulinkFindingAnalysisBase>[] availableFindings) {
        for (Class<? extends SimulinkFindingAnalysisBase> findingClass : availableFindings) {
            SimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingClass);
            // All findings are attributed to the Melnevo tool and to Simulink only. The initial
            // enablement comes from the annotation.
            FindingDescriptor descriptor = new FindingDescriptor(annotation.name(), EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.SIMULINK), annotation.enablement(), getFindingDescription(findingClass, annotation));
            // This dispatches to any subclass override, so subclass-specific properties are set on
            // the descriptor before it is added with addFindingDescriptor.
            getFindingPropertyDescriptions(findingClass).forEach(descriptor::setPropertyDescription);
            addFindingDescriptor(descriptor);
            findingAnalyses.add(findingClass, descriptor);
        }
    }

    /**
     * Returns a list of all possible properties that the finding has along with a description for each property.
     */
    protected PairList<String, String> getFindingPropertyDescriptions(Class<? extends SimulinkFindingAnalysisBase> findingClass) {
        // Every finding starts with the Value property, and overrides append their own entries
        // after it.
        PairList<String, String> descriptions = new PairList<>();
        descriptions.add("Value", "The actual value of the metric.");
        return descriptions;
    }

    /**
     * Returns the description for the given analysis annotation.
     */
    protected static String getFindingDescription(Class<? extends SimulinkFindingAnalysisBase> findingClass,
                                                  SimulinkFindingAnalysis annotation) {
        return annotation.description();
    }

    /**
     * Adds the metrics to the project configuration.
     */
    protected void configureMetrics(ProjectCreationProxy proxy, TriggerBuilder trigger)
            throws ProjectConfigurationException {
        // These two lists are parallel: index i of both refers to the same enabled metric, in
        // registration order.
        List<String> metricClasses = new ArrayList<>();
        List<EMetricValueType> metricValueTypes = new ArrayList<>();

        // add each enabled metric
        for (int i = 0; i < metricAnalyses.size(); i++) {
            // A disabled metric is skipped completely. It gets no schema entry and no place in
            // either trigger list.
            if (metricAnalyses.getSecond(i).isMetricEnabled()) {
                metricClasses.add(metricAnalyses.getFirst(i).getName());
                SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses.getFirst(i));
                metricValueTypes.add(annotation.valueType());
                // Each enabled metric gets an index source named by its annotation's internalName.
                // It is then added to the code metric schema with the annotation's name,
                // description, value type, aggregation and properties.
                MetricSchemaProxy metricSchema = proxy.getCodeMetricSchema();
                IMetricSource metricSource = metricSchema.createMetricIndexSource(annotation.internalName());
                metricSchema.addMetric(annotation.internalName(), metricSource, annotation.name(),
                        annotation.description(), annotation.valueType(), annotation.aggregation(),
                        annotation.metricProperties());
            }
        }

        // add trigger parameters to pass metrics to analysis
        trigger.setTriggerParameter("metric.class", ITriggerParameter.of(metricClasses));
        // The runner receives class names and value types as two separate lists that are aligned
        // by position.
        trigger.setTriggerParameter("metric.valueType", ITriggerParameter.of(metricValueTypes));
    }

    /**
     * Adds the findings to the project configuration.
     */
    protected void configureFindings(ProjectCreationProxy proxy, TriggerBuilder trigger, String findingIndexPartition) {
        List<String> findingClasses = new ArrayList<>();

        // Only findings whose descriptor enablement is on are added to the schema and to the
        // trigger list.
        for (int i = 0; i < findingAnalyses.size(); i++) {
            if (findingAnalyses.getSecond(i).getEnablement().isEnabled()) {
                findingClasses.add(findingAnalyses.getFirst(i).getName());
                // The schema entry is keyed by the descriptor's name within the given partition,
                // which the subclass passes as its check category.
                proxy.addFindingsSchemaEntry(findingIndexPartition, findingAnalyses.getSecond(i).getName(),
                        findingAnalyses.getSecond(i));
            }
        }

        // Unlike configureMetrics, this sets only the class names. No per-finding value type is
        // passed.
        trigger.setTriggerParameter("finding.class", ITriggerParameter.of(findingClasses));
    }

    /**
     * Registers this configuration on the template first, then every metric and finding
     * descriptor, whether enabled or not.
     */
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools)
            throws ProjectConfigurationException {
        template.registerConfiguration(this);

        addMetricsToAnalysisGroups(template);
        addFindingsToAnalysisGroups(template);
    }

    private void addMetricsToAnalysisGroups(ConfigurationTemplate template) {
        // Each metric forms its own group, named after its descriptor and placed under the
        // annotation's quality indicator.
        for (int i = 0; i < metricAnalyses.size(); i++) {
            SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses.getFirst(i));
            template.registerConfigurationItems(metricAnalyses.getSecond(i).getName(), annotation.qualityIndicator(),
                    Collections.singleton(metricAnalyses.getSecond(i)));
        }
    }

    /**
     * Add findings to the group and the quality indicators
     */
    protected void addFindingsToAnalysisGroups(ConfigurationTemplate template) {
        // Each finding is registered as one group: its threshold option, if any, followed by its
        // descriptor.
        for (int i = 0; i < findingAnalyses.size(); i++) {
            List<ConfigurationItemBase> items = new ArrayList<>();
            SimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingAnalyses.getFirst(i));

            // Classes are compared by identity here, while the subclass matches threshold findings
            // by simple name. The strings name threshold fields declared in
            // SimulinkAnalysisConfiguration, so renaming one of those fields needs the same change
            // here.
            if (findingAnalyses.getFirst(i) == NestingDepthFinding.class) {
                items.add(getOptionForField("nestingDepthThresholds"));
            } else if (findingAnalyses.getFirst(i) == LibraryLinkCountFinding.class) {
                items.add(getOptionForField("libraryLinksThresholds"));
            } else if (findingAnalyses.getFirst(i) == LoopCountFinding.class) {
                items.add(getOptionForField("loopThresholds"));
            } else if (findingAnalyses.getFirst(i) == MatlabFunctionCountFinding.class) {
                items.add(getOptionForField("matlabFunctionThresholds"));
            } else if (findingAnalyses.getFirst(i) == MaximumBlocksInSubsystemFinding.class) {
                items.add(getOptionForField("maximumBlocksInSubsystemThresholds"));
            } else if (findingAnalyses.getFirst(i) == StateflowChartCountFinding.class) {
                items.add(getOptionForField("stateflowChartsThresholds"));
            } else if (findingAnalyses.getFirst(i) == SubsystemCountFinding.class) {
                items.add(getOptionForField("subsystemThresholds"));
            } else if (findingAnalyses.getFirst(i) == SFunctionCountFinding.class) {
                items.add(getOptionForField("sFunctionThresholds"));
            }
            // The descriptor is always added after the option. A finding with no threshold branch,
            // therefore, forms a group holding only its descriptor.
            items.add(findingAnalyses.getSecond(i));

            // The group name comes from the annotation's group rather than from the descriptor
            // name, unlike the metric groups.
            template.registerConfigurationItems(annotation.group(), annotation.qualityIndicator(), items);
        }
    }
}

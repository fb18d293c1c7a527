/*
 * Sets up the core analysis configuration of a project: the system, log, findings, progress and
 * metric indexes, the findings count and summary metrics, and a trigger that synchronizes the
 * metric directory. configureProject runs these in a fixed order, with indexes first, then
 * findings metrics in the code metric schema from the proxy, then the trigger. Three boolean
 * options decide, per quality indicator, whether applyQualityIndicatorOptions adds
 * category-specific total, red and yellow findings count metrics. registerQualityIndicators hands
 * those three options to the template by field name, and isCoreConfiguration reports true.
 */
package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.findings.DerivedFindingsIndex;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.findings.metrics.EFindingsMetricCategory;
import com.melnevo.core.findings.metrics.FindingsCountForAllCategoriesMetric;
import com.melnevo.core.findings.metrics.FindingsCountForSingleCategoryMetric;
import com.melnevo.core.findings.metrics.FindingsCountMetric;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.log.interaction.ProjectInteractionLogIndex;
import com.melnevo.core.log.js.ProjectJavaScriptErrorLogIndex;
import com.melnevo.core.log.service.ProjectCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.ProjectServiceLogIndex;
import com.melnevo.core.log.worker.ProjectCriticalEventWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogDigestIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizer;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.performance.ProjectPerformanceIndex;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackLogIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.StorageStringAbbreviationIndex;

/**
 * Basic Melnevo configuration, like availability of main indexes, and so on.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

    /**
     * Off by default, so no per-indicator total findings count metric is added unless a project
     * enables it.
     */
    @ConfigExposed(name = "Number of Findings", description = "Enables metric for the number of findings for this quality indicator.")
    public boolean qualityIndicatorFindingsCountMetric = false;

    @ConfigExposed(name = "Number of Findings (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
    public boolean qualityIndicatorFindingsCountRedMetric = false;

    @ConfigExposed(name = "Number of Findings (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
    public boolean qualityIndicatorFindingsCountYellowMetric = false;

    public CoreConfiguration() {
        autoExpose();
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Indexes are created before the metric schema is read, and the findings metrics are
        // registered before the trigger is configured.
        configureSystemIndexes(proxy);
        configureMetricIndexes(proxy);

        // now that we know the schema, create the summary metrics that depend on it
        createFindingsMetrics(proxy.getCodeMetricSchema());

        // trigger to re-create metric directory index
        configureTriggers(proxy);

    }

    /**
     * Configure "system" indexes.
     */
    private static void configureSystemIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Each call creates one project index of the given class, including the commit-children
        // index used for walking commit descendants.
        proxy.createProjectIndex(MetaIndex.class);
        proxy.createProjectIndex(TriggerIndex.class);
        proxy.createProjectIndex(StorageStringAbbreviationIndex.class);
        proxy.createProjectIndex(CommitDescriptorIndex.class);
        proxy.createProjectIndex(CommitChildrenIndex.class);
        proxy.createProjectIndex(PostponedRollbackIndex.class);

        // Worker Logs
        proxy.createProjectIndex(ProjectWorkerLogIndex.class);
        proxy.createProjectIndex(ProjectWorkerLogDigestIndex.class);
        proxy.createProjectIndex(ProjectCriticalEventWorkerLogIndex.class);

        // Core Service Logs
        proxy.createProjectIndex(ProjectServiceLogIndex.class);
        proxy.createProjectIndex(ProjectCriticalEventServiceLogIndex.class);
        proxy.createProjectIndex(ProjectJavaScriptErrorLogIndex.class);
        proxy.createProjectIndex(ProjectInteractionLogIndex.class);

        proxy.createProjectIndex(FindingsIndex.class);
        proxy.createProjectIndex(DerivedFindingsIndex.class);
        proxy.createProjectIndex(FindingsSchemaIndex.class);

        proxy.createProjectIndex(ProjectAnalysisProgressIndex.class);
        proxy.createProjectIndex(BranchAnalysisStateIndex.class);
        proxy.createProjectIndex(ProjectPerformanceIndex.class);
        proxy.createProjectIndex(RollbackLogIndex.class);
    }

    /**
     * Configure metric indexes.
     */
    private static void configureMetricIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Code metrics
        proxy.createProjectIndex(MetricsIndex.class, "metrics");
        // These code metric indexes get an explicit name argument, while the hidden metric
        // directory index uses the one-argument form.
        proxy.createProjectIndex(MetricSchemaIndex.class, "metric-schema");
        proxy.createProjectIndex(MetricDirectoryIndex.class, "metrics-dir");
        proxy.createProjectIndex(HiddenMetricDirectoryIndex.class);
        proxy.createProjectIndex(MetricTrendIndex.class, "metric-trend");
    }

    /** Configure triggers. */
    private static void configureTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The synchronizer is created with OUTPUT_ISOLATED concurrency and marked CHEAP in cost.
        proxy.createTrigger(new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
                ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));
    }

    /**
     * Creates all findings summary metrics in the Melnevo code metric schema if
     * necessary. This is done after the schema is set up, so that the availablity
     * of the findings summary metrics is "complete" (e.g. when listing all schemas
     * of a branch, one may want to check whether a findings summary exists).
     */
    private static void createFindingsMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
        // Plain counts are registered before the per-category summaries, each in total, red and
        // yellow variants.
        addFindingsCounts(schema);

        addFindingsSummaries(schema);
    }

    /**
     * Add, if required, the findings counts for all categories to the given schema.
     */
    private static void addFindingsCounts(MetricSchemaProxy schema) throws ProjectConfigurationException {
        FindingsCountMetric.FINDINGS_COUNT.registerInSchema(schema);
        FindingsCountMetric.FINDINGS_COUNT_RED.registerInSchema(schema);
        FindingsCountMetric.FINDINGS_COUNT_YELLOW.registerInSchema(schema);
    }

    /** Add all supported type of findings summary metrics. */
    private static void addFindingsSummaries(MetricSchemaProxy schema) throws ProjectConfigurationException {
        FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES.registerInSchema(schema);
        FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_RED.registerInSchema(schema);
        FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_YELLOW.registerInSchema(schema);
    }

    @Override
    public void applyQualityIndicatorOptions(String name, ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The quality indicator's name becomes the category of any findings count metric added for
        // it.
        MetricSchemaProxy schema = proxy.getCodeMetricSchema();
        addFindingsCountMetricsForQualityIndicator(name, schema);
    }

    /**
     * Add metric for the findings counts of the quality indicator if the matching
     * config options are set to true.
     */
    private void addFindingsCountMetricsForQualityIndicator(String name, MetricSchemaProxy schema) throws ProjectConfigurationException {
        // Each flag is checked on its own. Example: with only the red flag set and name
        // "Security", exactly one metric is added, for category "Security" under RED.
        if (qualityIndicatorFindingsCountMetric) {
            // The hidden argument is always false here, so metrics added for quality indicators
            // are visible.
            addFindingsCountByCategoryToSchema(schema, name, false, EFindingsMetricCategory.ALL);
        }

        if (qualityIndicatorFindingsCountRedMetric) {
            addFindingsCountByCategoryToSchema(schema, name, false, EFindingsMetricCategory.RED);
        }

        if (qualityIndicatorFindingsCountYellowMetric) {
            addFindingsCountByCategoryToSchema(schema, name, false, EFindingsMetricCategory.YELLOW);
        }
    }

    /**
     * Add findings count metric and findings summary metric of given category to
     * schema. If a findings summary metric already exists, just add the new
     * category.
     */
    public static void addFindingsCountByCategoryToSchema(MetricSchemaProxy schema, String category, boolean hidden, EFindingsMetricCategory metricColor)
            throws ProjectConfigurationException {
        // The colour picks the matching summary metric, which in turn builds the metric for the
        // given category.
        FindingsCountForAllCategoriesMetric findingsCountForAllCategoriesMetric = metricColor.getFindingsSummaryMetric();
        FindingsCountForSingleCategoryMetric findingsCountMetricForCategory = findingsCountForAllCategoriesMetric.createFindingsCountMetricForCategory(category, hidden);
        // Registration is skipped when a metric with the same id already exists, so applying the
        // same indicator twice does not register it again.
        if (!schema.hasMetric(findingsCountMetricForCategory.getId())) {
            findingsCountMetricForCategory.registerInSchema(schema);
        }
    }

    @Override
    public boolean isCoreConfiguration() {
        return true;
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        // The configuration registers itself first, then its three quality indicator options.
        template.registerConfiguration(this);

        // The string must match the field name exactly, so renaming one of the boolean fields also
        // requires changing it here.
        template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountMetric"));
        template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountRedMetric"));
        template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountYellowMetric"));
    }
}

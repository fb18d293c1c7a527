/*
 * Sets up work item metrics for a project as four indices under fixed names, plus one metric
 * directory synchronizer wired to them. The synchronizer's index placeholders are resolved to the
 * same constants used when the indices are created. The indices and the trigger therefore stay
 * linked only as long as both steps use those constants. configureProjectInternal creates the
 * indices first and then registers the trigger.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizer;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Configuration that sets up the indices and triggers for the work item analysis.
 */
public class WorkItemCoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * The schema index name comes from the work item schema type rather than from a literal, while
	 * the other three names are fixed strings.
	 */
	public static final String METRICS_SCHEMA_INDEX_NAME = MetricSchemaIndex.EMetricSchemaType.WORK_ITEM.getIndexName();
	public static final String METRICS_DIRECTORY_INDEX_NAME = "work-item-metrics-directory";
	public static final String METRICS_TREND_INDEX_NAME = "work-item-metrics-trend";
	public static final String METRICS_INDEX_NAME = "work-item-metrics";

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndices(proxy);
		createTrigger(proxy);
	}

	private static void createTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(createMetricDirectoryIndexSynchronizer(), "work-item");
	}

	private static @NonNull TriggerBuilder createMetricDirectoryIndexSynchronizer() {
		TriggerBuilder trigger = new TriggerBuilder(MetricDirectoryIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		// Each placeholder is mapped to the name passed to createProjectIndex in createIndices.
		// Changing a constant renames both the index and the reference, but typing a literal here
		// instead would leave the trigger pointing at a name no index is created under.
		trigger.resolveIndexNamePlaceholder("metrics-placeholder", METRICS_INDEX_NAME);
		trigger.resolveIndexNamePlaceholder("metric-directory-placeholder", METRICS_DIRECTORY_INDEX_NAME);
		trigger.resolveIndexNamePlaceholder("metric-trend-placeholder", METRICS_TREND_INDEX_NAME);
		trigger.resolveIndexNamePlaceholder("metric-schema-placeholder", METRICS_SCHEMA_INDEX_NAME);
		// The synchronizer is told not to use a hidden metrics index, and it is scheduled as
		// cheap, unlike the expensive test gap triggers.
		trigger.setTriggerParameter("use-hidden-metrics-index", false);
		trigger.configureScheduling(cfg -> cfg.setCost(ETriggerCost.CHEAP));
		return trigger;
	}

	private static void createIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MetricSchemaIndex.class, METRICS_SCHEMA_INDEX_NAME);
		proxy.createProjectIndex(MetricDirectoryIndex.class, METRICS_DIRECTORY_INDEX_NAME);
		proxy.createProjectIndex(MetricTrendIndex.class, METRICS_TREND_INDEX_NAME);
		proxy.createProjectIndex(MetricsIndex.class, METRICS_INDEX_NAME);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}

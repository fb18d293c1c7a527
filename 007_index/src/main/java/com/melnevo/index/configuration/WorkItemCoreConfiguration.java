/*
 * Sets up a work item project with four metric indices and one MetricDirectoryIndexSynchronizer
 * trigger. configureProject creates the indices first and then the trigger. Each index name is
 * held in a public constant, and the same constants are used both to create the indices and to
 * rename the trigger's index names. Changing a constant therefore moves the index and the
 * trigger's reference to it together.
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

import org.checkerframework.checker.nullness.qual.NonNull;

/** Project configuration for a work item project containing the metrics and metric schema indices for work items. */
public class WorkItemCoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * Taken from the WORK_ITEM entry of the schema type enum rather than written as a literal. The
	 * schema index then carries whatever name that entry reports.
	 */
	public static final String METRICS_SCHEMA_INDEX_NAME = MetricSchemaIndex.EMetricSchemaType.WORK_ITEM.getIndexName();

	/**
	 * These three literals are the only source of the directory, trend and metrics index names.
	 * They are read both in createIndices and in the renameIndex calls, so the two always agree.
	 */
	public static final String METRICS_DIRECTORY_INDEX_NAME = "work-item-metrics-directory";
	public static final String METRICS_TREND_INDEX_NAME = "work-item-metrics-trend";
	public static final String METRICS_INDEX_NAME = "work-item-metrics";

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configurationTemplate, Set<ELanguage> enabledLanguages,
			Set<EAnalysisTool> enabledTools) throws ProjectConfigurationException {
		configurationTemplate.registerConfiguration(this);
	}

	@Override
	public void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
		createIndices(projectCreationProxy);
		createTrigger(projectCreationProxy);
	}

	private static void createTrigger(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
		// Registers the built synchronizer together with the extra string argument "work-item".
		projectCreationProxy.createTrigger(createMetricDirectoryIndexSynchronizer(), "work-item");

	}

	/**
	 * Builds the single trigger of this configuration. It is marked non-null because the builder
	 * is always created and returned.
	 */
	private static @NonNull TriggerBuilder createMetricDirectoryIndexSynchronizer() {
		TriggerBuilder trigger = new TriggerBuilder(MetricDirectoryIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		// Maps each name the trigger refers to onto one of the four indices from createIndices.
		// For example, "metrics" becomes "work-item-metrics" and "metric-schema" becomes the
		// WORK_ITEM schema index name. Every created index is covered once.
		trigger.renameIndex("metrics", METRICS_INDEX_NAME);
		trigger.renameIndex("metrics-dir", METRICS_DIRECTORY_INDEX_NAME);
		trigger.renameIndex("metric-trend", METRICS_TREND_INDEX_NAME);
		trigger.renameIndex("metric-schema", METRICS_SCHEMA_INDEX_NAME);

		// Sets the trigger parameter "use-hidden-metrics-index" to false on this builder.
		trigger.setTriggerParameter(
				"use-hidden-metrics-index", false);
		// This is the only trigger in these files that sets a cost.
		trigger.setCost(ETriggerCost.CHEAP);
		return trigger;
	}

	/**
	 * Creates one index per constant, each with an explicit name. Passing the name is what lets
	 * the renameIndex mapping above point at these exact indices.
	 */
	private static void createIndices(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
		projectCreationProxy.createProjectIndex(MetricSchemaIndex.class, METRICS_SCHEMA_INDEX_NAME);
		projectCreationProxy.createProjectIndex(MetricDirectoryIndex.class, METRICS_DIRECTORY_INDEX_NAME);
		projectCreationProxy.createProjectIndex(MetricTrendIndex.class, METRICS_TREND_INDEX_NAME);
		projectCreationProxy.createProjectIndex(MetricsIndex.class, METRICS_INDEX_NAME);
	}

	@Override
	public boolean isCoreConfiguration() { return true; }
}

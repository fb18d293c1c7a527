/*
 * Creates the repository-related project indexes, two change metrics in the code metric schema,
 * and the triggers that keep them updated. configureProjectInternal runs four steps in order:
 * indexes, metrics, update triggers, then the commit-task mapping trigger. Options are exposed
 * once in the constructor, so registerQualityIndicators only registers the configuration.
 * CoreConfiguration is declared as a required configuration, and this configuration reports itself
 * as core.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.runtime.impl.analysis.CoreConfiguration;
import com.melnevo.index.issues.PathIssueIndex;
import com.melnevo.index.repository.ChangeMetricsSynchronizer;
import com.melnevo.index.repository.ContentPipelineRepositoryLogFileIndex;
import com.melnevo.index.repository.FindingIssuesMappingIndex;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryCommitTaskMappingIndex;
import com.melnevo.index.repository.RepositoryCommitTaskMappingSynchronizer;
import com.melnevo.index.repository.RepositoryLogFileChurnIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.repository.history.ElementHistoryUpdater;
import com.melnevo.index.repository.history.match.name.PathByNameIndex;
import com.melnevo.index.repository.history.match.name.PathByNameIndexUpdater;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

/**
 * Configuration that creates the repository-related indexes, change metrics and triggers.
 */
public class RepositoryConfiguration extends AnalysisConfigurationBase {

	/**
	 * The options are exposed at construction without a code scope. This differs from the other
	 * configurations, which call autoExpose with the template's scope in
	 * registerQualityIndicators.
	 */
	public RepositoryConfiguration() {
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The metrics are read from proxy.getCodeMetricSchema(), so they are defined in the code
		// metric schema rather than in a separate one.
		configureRepositoryIndexes(proxy);
		createChangeMetrics(proxy.getCodeMetricSchema());
		configureTriggers(proxy);
		configureTimestampTaskMapping(proxy);
	}

	private static void configureRepositoryIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Sixteen project indexes are created, each by class alone, with no explicit index names.
		proxy.createProjectIndex(TimestampAdjustmentIndex.class);
		proxy.createProjectIndex(FirstCodeCommitIndex.class);
		proxy.createProjectIndex(ProjectRepositoryChangeIndex.class);
		proxy.createProjectIndex(RepositoryLogIndex.class);
		proxy.createProjectIndex(RepositoryLogFileIndex.class);
		proxy.createProjectIndex(ContentPipelineRepositoryLogFileIndex.class);
		proxy.createProjectIndex(RepositoryLogFileChurnIndex.class);
		proxy.createProjectIndex(RepositoryCommitIssueMappingIndex.class);
		proxy.createProjectIndex(PathIssueIndex.class);
		proxy.createProjectIndex(FindingIssuesMappingIndex.class);
		proxy.createProjectIndex(RepositoryCommitTaskMappingIndex.class);
		proxy.createProjectIndex(RepositoryRevisionIndex.class);
		proxy.createProjectIndex(RepositoryToTriggerMappingIndex.class);
		proxy.createProjectIndex(ElementHistoryIndex.class);
		proxy.createProjectIndex(PathByNameIndex.class);
		proxy.createProjectIndex(ProjectConnectorStatusIndex.class);
	}

	private static void createChangeMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The metric id and its index source share the name "last-changed", and the description
		// repeats the display name. MAX aggregation gives a directory the latest change timestamp
		// among its contents. For example, files changed at t1 and t2 with t2 > t1 give the
		// directory t2.
		schema.addMetric(
				"last-changed",
				schema.createMetricIndexSource("last-changed"),
				"Last Change Date",
				"Last Change Date",
				EMetricValueType.TIMESTAMP,
				MetricDirectorySchemaEntry.EAggregation.MAX
		);

		// SUM aggregation adds up the counts of the contained elements. For example, files with 3
		// and 5 changes give their directory 8. QUALITY_NEUTRAL is passed as a metric property.
		schema.addMetric(
				"change-count",
				schema.createMetricIndexSource("change-count"),
				"Change Count",
				"The number of individual file changes",
				EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.QUALITY_NEUTRAL
		);
	}

	private static void configureTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// All three triggers use OUTPUT_ISOLATED concurrency. The path-by-name updater and the
		// change metrics synchronizer are additionally marked CHEAP, while the element history
		// updater keeps the builder's default cost.
		proxy.createTrigger(new TriggerBuilder(PathByNameIndexUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP)));

		proxy.createTrigger(new TriggerBuilder(ElementHistoryUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		proxy.createTrigger(new TriggerBuilder(ChangeMetricsSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP)));
	}

	private static void configureTimestampTaskMapping(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The commit-task mapping synchronizer is created last, after the three update triggers,
		// and also uses OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(new TriggerBuilder(RepositoryCommitTaskMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Returns CoreConfiguration as the only required configuration.
		return List.of(CoreConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only registers the configuration, since the options were already exposed in the
		// constructor.
		template.registerConfiguration(this);
	}
}

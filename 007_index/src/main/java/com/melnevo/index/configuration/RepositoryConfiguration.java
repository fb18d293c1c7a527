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
 * Configuration of the repository-related indexes, change metrics and triggers of a project.
 */
public class RepositoryConfiguration extends AnalysisConfigurationBase {

	public RepositoryConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes are created first, before the metrics and triggers that work on them.
		configureRepositoryIndexes(proxy);
		// Change metrics go into the code metric schema. Their index sources take their keys from
		// the metric ids.
		createChangeMetrics(proxy.getCodeMetricSchema());
		configureTriggers(proxy);
		configureTimestampTaskMapping(proxy);
	}

	/**
	 * Registers repository-related indexes with the project index layer.
	 *
	 * @param proxy The proxy of the index layer belonging to the project.
	 * @throws ProjectConfigurationException In case the adapter fails to load one of the indexes.
	 */
	private static void configureRepositoryIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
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

	/**
	 * Add default metrics for change count and timestamp
	 */
	private static void createChangeMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The max aggregation makes a directory show the most recent change of any file below it.
		schema.addMetric("last-changed", schema.createMetricIndexSource("last-changed"),
				"Last Change Date", "Last Change Date", EMetricValueType.TIMESTAMP,
				MetricDirectorySchemaEntry.EAggregation.MAX);
		// The sum aggregation adds file change counts up the directory tree. Quality neutral marks
		// the count as neither good nor bad.
		schema.addMetric("change-count", schema.createMetricIndexSource("change-count"),
				"Change Count", "The number of individual file changes", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.QUALITY_NEUTRAL);
	}

	/**
	 * Configures triggers in charge of synchronizing repository-related data.
	 *
	 * @param proxy The proxy of the index layer belonging to the current project.
	 * @throws ProjectConfigurationException In case one of the triggers cannot be created.
	 */
	private static void configureTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(PathByNameIndexUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(
				new TriggerBuilder(ElementHistoryUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		// This trigger uses the builder's default concurrency, unlike the two output-isolated
		// triggers above.
		proxy.createTrigger(new TriggerBuilder(ChangeMetricsSynchronizer.class).setCost(ETriggerCost.CHEAP));
	}

	/**
	 * Enables triggers for mapping repository timestamps to tasks from bug tracking systems.
	 *
	 * @param proxy The proxy of the index layer belonging to the current project.
	 * @throws ProjectConfigurationException In case the trigger cannot be created.
	 */
	private static void configureTimestampTaskMapping(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(RepositoryCommitTaskMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public boolean isCoreConfiguration() {
		// This configuration is marked as core, and it declares CoreConfiguration as a required
		// configuration.
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return List.of(CoreConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Only the configuration itself is registered. There is no toggle and no global option,
		// unlike the redundant literal configuration.
		template.registerConfiguration(this);
	}

}

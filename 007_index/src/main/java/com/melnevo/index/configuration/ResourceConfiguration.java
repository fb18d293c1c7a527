/*
 * Declares the project indexes and triggers for content-driven resource analysis, plus support for
 * process artifacts, process metrics and C/C++ reparsing on header changes. The constructor reads
 * every externally described process metric from a global index, and configureProject later adds
 * those metrics to the process metric schema. configureProject runs its steps in a fixed order:
 * resource indexes, the architecture metrics index, the base triggers, the process-artifact
 * indexes with renamed trigger copies, and then reparse support. The configuration reports itself
 * as core, requires the repository configuration, and registers only itself with the template.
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
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizer;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.report.result.processor.ProcessStepPartitionAndPathToMetricIdMappingIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.CodeFileToCoverageReportIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CompileCommandReportContentIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerIndexSynchronizer;
import com.melnevo.index.resource.ContentIndexSynchronizer;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.KubernetesManifestIndex;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.ProcessArtifactIndexes;
import com.melnevo.index.resource.SapScovReportContentIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricDirectoryIndexSynchronizer;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PathLookupUpdater;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparseTrigger;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDepedencyIndexSynchronizer;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDependencyIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configures indexes and triggers for the resource analysis platform, i.e. indexes that are updated based on content
 * updates.
 */
public class ResourceConfiguration extends AnalysisConfigurationBase {

	/** List of all process metrics extracted by external analysis reports */
	private final List<MetricSchemaChangeEntry> customProcessMetrics;

	/**
	 * Constructor.
	 */
	public ResourceConfiguration(GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// A storage failure while opening or reading the global description index is rethrown as a
		// ProjectConfigurationException, so construction fails rather than finishing with the
		// final customProcessMetrics field unassigned.
		try {
			ExternalNonCodeMetricsDescriptionIndex processMetricsDescriptionIndex = globalStorageSystem.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
			customProcessMetrics = processMetricsDescriptionIndex.getAllMetrics();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}

		autoExpose();
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes are created before the triggers that use them. The process-artifact step adds
		// second copies of synchronizer triggers that point at its own process-* indexes through
		// renamed index names.
		configureResourceIndexes(proxy);
		configureMetricIndexes(proxy);
		configureTriggers(proxy);

		// Support for generic process artifacts and metrics
		configureProcessArtifactSupport(proxy);

		configureCppReanalysisOnHeaderChangeSupport(proxy);
	}

	/** Configures all resource indexes. */
	private static void configureResourceIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		proxy.createProjectIndex(CodeScopesMappingIndex.class);
		// The names "content" and "dir" are what the default ContainerIndexSynchronizer trigger
		// resolves. The process copy of that trigger maps the same two names to
		// "process-artifacts" and "process-dir".
		proxy.createProjectIndex(TokenElementIndex.class, "content");
		proxy.createProjectIndex(TokenElementLineInfoIndex.class);
		proxy.createProjectIndex(PreprocessorExpansionsIndex.class);
		proxy.createProjectIndex(BinaryElementIndex.class);
		proxy.createProjectIndex(ContainerIndex.class, "dir");

		proxy.createProjectIndex(ExtendedResourceTypeIndex.class);

		proxy.createProjectIndex(GeneralReportContentIndex.class);
		proxy.createProjectIndex(CompileCommandReportContentIndex.class);

		proxy.createProjectIndex(SapScovReportContentIndex.class);
		proxy.createProjectIndex(CompileCommandIndex.class);
		proxy.createProjectIndex(CodeFileToCoverageReportIndex.class);

		proxy.createProjectIndex(KubernetesManifestIndex.class);

		proxy.createProjectIndex(PathLookupIndex.class);

		proxy.createProjectIndex(ExternalAnalysisReportArchiveIndex.class);
	}

	/** Configures all metric indexes. */
	private static void configureMetricIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index is registered under the explicit name "architecture-metrics" instead of a
		// default name.
		proxy.createProjectIndex(MetricsIndex.class, "architecture-metrics");
	}

	/** Configures triggers. */
	private static void configureTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This is the only trigger here created without an explicit cost. It runs in parallel,
		// while the container and architecture synchronizers below are output-isolated.
		proxy.createTrigger(
				new TriggerBuilder(ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));

		// This default instance works on the "content" and "dir" indexes created in
		// configureResourceIndexes. configureProcessArtifactSupport creates a second instance
		// under the name "process".
		proxy.createTrigger(new TriggerBuilder(ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));

		proxy.createTrigger(
				new TriggerBuilder(ArchitectureContainerIndexSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricDirectoryIndexSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED)
						.setCost(ETriggerCost.CHEAP));
		// Path lookup updates run in parallel and are marked cheap, and they feed the
		// PathLookupIndex created above.
		proxy.createTrigger(
				new TriggerBuilder(PathLookupUpdater.class,
						ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));
	}

	/**
	 * Sets up the indexes and triggers for process artifacts and process metrics.
	 */
	private void configureProcessArtifactSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Indexes
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts");
		// This is the only index in this method created under its default name. The others get
		// explicit "process-*" names, which the renamed triggers below refer to.
		proxy.createProjectIndex(ProcessStepPartitionAndPathToMetricIdMappingIndex.class);
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir");

		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE, "process-metrics");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE, "process-metrics-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend");

		{ // Arrange the right directories for the content index synchronizer
			// This is a separate builder from the one in configureTriggers, so the renames below
			// affect only this process copy.
			TriggerBuilder containerIndexSynchronizerTrigger = new TriggerBuilder(
					ContainerIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
					.setCost(ETriggerCost.CHEAP);
			// renameIndex maps the index name the trigger expects to the index it should actually
			// use. For example, "content" becomes "process-artifacts", so this copy reads process
			// artifacts instead of token elements.
			containerIndexSynchronizerTrigger.renameIndex("content", "process-artifacts");
			containerIndexSynchronizerTrigger.renameIndex("dir", "process-dir");
			// Registering under "process" lets this trigger exist next to the default
			// ContainerIndexSynchronizer of the same class.
			proxy.createTrigger(containerIndexSynchronizerTrigger, "process");
		}

		{ // Arrange the right directories for the metrics index synchronizers
			TriggerBuilder processDirSynchronizer = new TriggerBuilder(
					MetricDirectoryIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);

			// The four renames point the metric directory synchronizer at the four process metric
			// indexes created above: metrics, metrics-dir, metric-trend and metric-schema.
			processDirSynchronizer.renameIndex("metrics", "process-metrics");
			processDirSynchronizer.renameIndex("metrics-dir", "process-metrics-dir");
			processDirSynchronizer.renameIndex("metric-trend", "process-metric-trend");
			processDirSynchronizer.renameIndex("metric-schema", "process-metric-schema");
			// The "use-hidden-metrics-index" parameter is set to false for this process instance.
			processDirSynchronizer.setTriggerParameter("use-hidden-metrics-index", false);
			processDirSynchronizer.setCost(ETriggerCost.CHEAP);
			proxy.createTrigger(processDirSynchronizer, "process");
		}
		// Process metrics go into the process metric schema, not the code metric schema. With an
		// empty customProcessMetrics list, no metric is added.
		configureProcessMetrics(proxy.getProcessMetricSchema());

	}

	/** Adds the process metrics known from external analysis reports to the given schema. */
	private void configureProcessMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Each metric id serves both as the schema id and as the key of its index source. The
		// property collection is turned into an array to fill the trailing parameter of addMetric.
		for (MetricSchemaChangeEntry customProcessMetric : customProcessMetrics) {
			MetricDirectorySchemaEntry entry = customProcessMetric.getMetricDirectoryEntry();
			schema.addMetric(customProcessMetric.getMetricId(),
					schema.createMetricIndexSource(customProcessMetric.getMetricId()),
					entry.getName(),
					entry.getDescription(), entry.getValueType(), entry.getAggregation(),
					entry.getProperties()
							.toArray(new EMetricProperty[0]));
		}
	}

	/**
	 * Prepares the {@link PreprocessorIncludeReparseTrigger} trigger to run unless reparsing on header change is
	 * disabled by feature toggle.
	 */
	private static void configureCppReanalysisOnHeaderChangeSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// This index is always created, independent of the trigger configuration.
		proxy.createProjectIndex(ReparseRequiredIndex.class);

		// There are three outcomes. If no configured language is in RELEVANT_LANGUAGES, only
		// ReparseRequiredIndex exists. If a relevant language exists but the toggle is on, the
		// dependency index is added too. Otherwise both triggers are added as well.
		if (CollectionUtils.intersectionSet(proxy.getAllConfiguredLanguages(),
						PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES)
				.isEmpty()) {
			// The project does not use any of the required languages. Disable the support for preprocessor depedencies.
			return;
		}

		// This index is created for every project with a relevant language, even when the feature
		// toggle below stops the triggers from being created.
		proxy.createProjectIndex(PreprocessorIncludeReparsingDependencyIndex.class);
		if (EFeatureToggle.CPP_DISABLE_REPARSE_ON_HEADER_CHANGE.isEnabled()) {
			// Reparsing on header change is disabled by feature toggle. Disable the support for preprocessor dependencies.
			return;
		}
		// Both reparse triggers run in parallel, and neither sets a cost.
		proxy.createTrigger(
				new TriggerBuilder(PreprocessorIncludeReparseTrigger.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(PreprocessorIncludeReparsingDepedencyIndexSynchronizer.class,
						ETriggerConcurrency.PARALLEL));
	}

	public boolean isCoreConfiguration() {
		// A hard-coded true marks this as a core configuration.
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The project needs RepositoryConfiguration as a prerequisite. List.of returns an
		// immutable list.
		return List.of(RepositoryConfiguration.class);
	}

	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Only the configuration itself is registered. The languages and tools arguments are not
		// used, and no quality-indicator items are added.
		template.registerConfiguration(this);
	}
}

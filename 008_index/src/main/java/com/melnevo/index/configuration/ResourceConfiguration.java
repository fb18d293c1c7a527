/*
 * Sets up the core per-project indexes and triggers for resource analysis, plus the process-metric
 * indexes, triggers and schema entries. The constructor reads the custom process metric
 * descriptions from a global index once and keeps them in a list. configureProjectInternal then
 * creates indexes and triggers in a fixed sequence: resource indexes, metric indexes, resource
 * triggers, process-artifact support (which adds the stored metrics to the process metric schema),
 * C/C++ header-change support and Rust support. Triggers refer to indexes through placeholders
 * resolved to instance names, so those names must match the names given when the indexes are
 * created.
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
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.SapScovReportContentIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricDirectoryIndexSynchronizer;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesContainerIndexSynchronizer;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricDirectoryIndexSynchronizer;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsIndexSynchronizer;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PathLookupUpdater;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparseTrigger;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDependencyIndex;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDependencyIndexSynchronizer;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorRerunDefineTreesIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.index.resource.rust.RustCargoTomlSynchronizer;
import com.melnevo.index.resource.rust.RustCratePathsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The core indexes of Melnevo with which we can perform code analysis on the resources.
 */
public class ResourceConfiguration extends AnalysisConfigurationBase {

	/** All externally configured process metrics. */
	private final List<MetricSchemaChangeEntry> customProcessMetrics;

	/**
	 * Loads the custom metric list once, when the object is built, so entries added to the global
	 * index later do not reach configureProcessMetrics on this instance. A SolmeRioException from
	 * opening or reading the index is rethrown wrapped in ProjectConfigurationException, so no
	 * instance is ever created with the final field unset.
	 */
	public ResourceConfiguration(GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		try {
			ExternalNonCodeMetricsDescriptionIndex processMetricsDescriptionIndex = globalStorageSystem
					.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
			customProcessMetrics = processMetricsDescriptionIndex.getAllMetrics();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}

		// Runs only after customProcessMetrics has been assigned, so anything it triggers can
		// already see the loaded list.
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index instance names created here, such as "content" and "container", are the
		// targets of the placeholder mappings in configureTriggers, so both methods must be
		// changed together.
		configureResourceIndexes(proxy);
		configureMetricIndexes(proxy);
		configureTriggers(proxy);

		configureProcessArtifactSupport(proxy);
		configureCppReanalysisOnHeaderChangeSupport(proxy);
		configureRustCrossCrateSupport(proxy);
	}

	/** PAGE: resource(part1) */
	private static void configureResourceIndexes(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		proxy.createProjectIndex(CodeScopesMappingIndex.class);
		// The name "content" is what the ContainerIndexSynchronizer trigger maps its
		// token-element-index placeholder to; renaming it here requires the same change in
		// configureTriggers.
		proxy.createProjectIndex(TokenElementIndex.class, "content");
		proxy.createProjectIndex(TokenElementLineInfoIndex.class);
		proxy.createProjectIndex(PreprocessorExpansionsIndex.class);
		proxy.createProjectIndex(BinaryElementIndex.class);
		// The name "container" is bound by three triggers: the content container synchronizer and
		// both the architecture and code-scopes container synchronizers.
		proxy.createProjectIndex(ContainerIndex.class, "container");
		proxy.createProjectIndex(ExtendedResourceTypeIndex.class);
		proxy.createProjectIndex(GeneralReportContentIndex.class);
		proxy.createProjectIndex(CompileCommandReportContentIndex.class);
		proxy.createProjectIndex(SapScovReportContentIndex.class);
		proxy.createProjectIndex(ReportPartitionOriginIndex.class);
		proxy.createProjectIndex(CompileCommandIndex.class);
		proxy.createProjectIndex(KubernetesManifestIndex.class);
		proxy.createProjectIndex(PathLookupIndex.class);
		proxy.createProjectIndex(ExternalAnalysisReportArchiveIndex.class);
		proxy.createProjectIndex(CppCodeScopePreprocessorInputsIndex.class);
		proxy.createProjectIndex(CppPathDependentProfileDefinesIndex.class);
		// PAGE_END
	}

	/** PAGE: metrics(part1) */
	private static void configureMetricIndexes(ProjectCreationProxy proxy) {
		// MetricsIndex is created twice with the same type, so only the instance names
		// "architecture-metrics" and "code-scopes-metrics" tell the two apart.
		proxy.createProjectIndex(MetricsIndex.class, "architecture-metrics");
		proxy.createProjectIndex(MetricsIndex.class, "code-scopes-metrics");
		// PAGE_END
	}

	/** PAGE: resource(part2) */
	private static void configureTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		// Binds the token element placeholder to "content" and the container placeholder to
		// "container". configureProcessArtifactSupport registers the same trigger class a second
		// time with process index names.
		proxy.createTrigger(
				new TriggerBuilder(ContainerIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
						.resolveIndexNamePlaceholder("token-element-index-placeholder", "content")
						.resolveIndexNamePlaceholder("container-placeholder", "container"));
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureContainerIndexSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
						.resolveIndexNamePlaceholder("container-placeholder", "container"));
		// The architecture synchronizers are OUTPUT_ISOLATED with CHEAP cost, while their
		// code-scopes counterparts below are PARALLEL with no cost set. The three metric
		// placeholders map to instance names "metric-schema", "metric-trend" and
		// "metric-directory", which none of this class's methods create.
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
				.resolveIndexNamePlaceholder("metric-schema-placeholder", "metric-schema")
				.resolveIndexNamePlaceholder("metric-trend-placeholder", "metric-trend")
				.resolveIndexNamePlaceholder("metric-directory-placeholder", "metric-directory"));
		proxy.createTrigger(
				new TriggerBuilder(CodeScopesContainerIndexSynchronizer.class, ETriggerConcurrency.PARALLEL)
						.resolveIndexNamePlaceholder("container-placeholder", "container"));
		proxy.createTrigger(
				new TriggerBuilder(CodeScopesMetricDirectoryIndexSynchronizer.class, ETriggerConcurrency.PARALLEL)
						.resolveIndexNamePlaceholder("metric-schema-placeholder", "metric-schema")
						.resolveIndexNamePlaceholder("metric-trend-placeholder", "metric-trend")
						.resolveIndexNamePlaceholder("metric-directory-placeholder", "metric-directory"));
		// Sets a CHEAP cost but takes no placeholder mappings, unlike most triggers here.
		proxy.createTrigger(new TriggerBuilder(PathLookupUpdater.class, ETriggerConcurrency.PARALLEL)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP)));
		proxy.createTrigger(
				new TriggerBuilder(CodeScopesMetricsIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		// PAGE_END
	}

	/** PAGE: process(part1) */
	private void configureProcessArtifactSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// These index instance names are what the two process triggers below resolve their
		// placeholders to, for example "process-dir" as the container and
		// "process-metric-directory" as the metric directory.
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts");
		proxy.createProjectIndex(ProcessStepPartitionAndPathToMetricIdMappingIndex.class);
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE, "process-metrics");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
				"process-metric-directory");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend");
		// Same synchronizer class as the resource container trigger, but with the token element
		// source set to "process-artifacts" and the container set to "process-dir". It is
		// registered with the extra argument "process", as is the metric directory trigger below.
		proxy.createTrigger(
				new TriggerBuilder(ContainerIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
						.resolveIndexNamePlaceholder("token-element-index-placeholder", "process-artifacts")
						.resolveIndexNamePlaceholder("container-placeholder", "process-dir"),
				"process");
		// Configured through separate calls rather than one chain. The four placeholders point at
		// the process-* metric indexes created above, and use-hidden-metrics-index is explicitly
		// false.
		TriggerBuilder processDirSynchronizer = new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		processDirSynchronizer.resolveIndexNamePlaceholder("metrics-placeholder", "process-metrics");
		processDirSynchronizer.resolveIndexNamePlaceholder("metric-directory-placeholder", "process-metric-directory");
		processDirSynchronizer.resolveIndexNamePlaceholder("metric-trend-placeholder", "process-metric-trend");
		processDirSynchronizer.resolveIndexNamePlaceholder("metric-schema-placeholder", "process-metric-schema");
		processDirSynchronizer.setTriggerParameter("use-hidden-metrics-index", false);
		processDirSynchronizer.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(processDirSynchronizer, "process");
		// Runs last, after the process metric indexes and triggers exist, and feeds the list
		// loaded in the constructor into the project's process metric schema.
		configureProcessMetrics(proxy.getProcessMetricSchema());
		// PAGE_END
	}

	/**
	 * Configures custom process metrics which were added via the internal {@link ExternalNonCodeMetricsDescriptionIndex}
	 */
	private void configureProcessMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// An empty list adds no metrics. Each entry's metric id is used both as the schema key and
		// to create its index source, and name, description, value type, aggregation and
		// properties are copied from the directory entry.
		for (MetricSchemaChangeEntry customProcessMetric : customProcessMetrics) {
			MetricDirectorySchemaEntry entry = customProcessMetric.getMetricDirectoryEntry();
			// The property collection is converted to an array for the method's trailing
			// parameter; an entry with no properties passes a zero-length array.
			schema.addMetric(customProcessMetric.getMetricId(),
					schema.createMetricIndexSource(customProcessMetric.getMetricId()), entry.getName(),
					entry.getDescription(), entry.getValueType(), entry.getAggregation(),
					entry.getProperties().toArray(new EMetricProperty[0]));
		}
	}

	/**
	 * Configures the indexes and triggers needed for the {@link PreprocessorIncludeReparseTrigger} to support
	 * re-analysis on header change for C/C++.
	 */
	private static void configureCppReanalysisOnHeaderChangeSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Created before the language check, so this index exists in every project, even one with
		// no C/C++ language configured.
		proxy.createProjectIndex(ReparseRequiredIndex.class);
		// When none of the configured languages appears in RELEVANT_LANGUAGES, the intersection is
		// empty and the method stops. In that case neither the dependency indexes nor the reparse
		// triggers are created.
		if (CollectionUtils.intersectionSet(proxy.getAllConfiguredLanguages(),
				PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES).isEmpty()) {
			// don't create indexes for C/C++ if we don't have any configured projects in that language
			return;
		}
		proxy.createProjectIndex(PreprocessorIncludeReparsingDependencyIndex.class);
		proxy.createProjectIndex(PreprocessorRerunDefineTreesIndex.class);
		// With this toggle enabled, the two dependency indexes above still exist but neither
		// reparse trigger is registered.
		if (EFeatureToggle.CPP_DISABLE_REPARSE_ON_HEADER_CHANGE.isEnabled()) {
			return;
		}
		// Both reparse triggers are registered only when a relevant language is configured and the
		// toggle is disabled.
		proxy.createTrigger(
				new TriggerBuilder(PreprocessorIncludeReparseTrigger.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(PreprocessorIncludeReparsingDependencyIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	private static void configureRustCrossCrateSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The crate paths index is created for every project; only the synchronizer trigger
		// depends on Rust being among the configured languages.
		proxy.createProjectIndex(RustCratePathsIndex.class);

		if (proxy.getAllConfiguredLanguages().contains(ELanguage.RUST)) {
			proxy.createTrigger(
					new TriggerBuilder(RustCargoTomlSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always reports this configuration as core, whatever the project.
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Declares RepositoryConfiguration as this configuration's only requirement.
		return List.of(RepositoryConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Registers this configuration whatever the given languages and tools; neither set is
		// read.
		template.registerConfiguration(this);
	}

}

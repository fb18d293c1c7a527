/*
 * Sets up a new project's storage and metrics and the per-quality-indicator metric options.
 * configureProjectInternal runs four steps in order. It creates the fixed system indexes, then the
 * metric indexes under explicit names, then registers the built-in findings count and summary
 * metrics in the code metric schema. Last, it creates a trigger whose index-name placeholders
 * resolve to those same names. Three boolean options, all false at construction, decide which
 * findings-count metrics applyQualityIndicatorOptions adds for a quality indicator, and
 * registerQualityIndicators exposes them on a template. Each per-indicator metric is derived from
 * a colour's summary metric and registered only when its id is not yet in the schema.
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
import com.melnevo.core.log.ai.ProjectAiLogIndex;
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
import com.melnevo.core.runtime.impl.scheduling.DeferredArtifactsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.StorageStringAbbreviationIndex;

/** Defines the core project configuration. */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * Each option switches on one colour category (ALL, RED, YELLOW) in
	 * addFindingsCountMetricsForQualityIndicator. The field names are repeated as string literals
	 * in registerQualityIndicators, so renaming a field means changing both places.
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
	public void configureProjectInternal(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The trigger is created last: its placeholders name "metric-schema", "metric-trend" and
		// "metric-directory", the names given to indexes by configureMetricIndexes. The findings
		// metrics go into the code metric schema obtained from the proxy, after the indexes exist.
		configureSystemIndexes(proxy);
		configureMetricIndexes(proxy);
		createFindingsMetrics(proxy.getCodeMetricSchema());
		configureTriggers(proxy);
	}

	private static void configureSystemIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// These indexes are created by class alone, with no explicit name argument, unlike most
		// metric indexes below.
		proxy.createProjectIndex(MetaIndex.class);
		proxy.createProjectIndex(TriggerIndex.class);
		proxy.createProjectIndex(StorageStringAbbreviationIndex.class);
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(CommitChildrenIndex.class);
		proxy.createProjectIndex(PostponedRollbackIndex.class);
		proxy.createProjectIndex(DeferredArtifactsIndex.class);
		proxy.createProjectIndex(ProjectWorkerLogIndex.class);
		proxy.createProjectIndex(ProjectWorkerLogDigestIndex.class);
		proxy.createProjectIndex(ProjectCriticalEventWorkerLogIndex.class);
		proxy.createProjectIndex(ProjectServiceLogIndex.class);
		proxy.createProjectIndex(ProjectCriticalEventServiceLogIndex.class);
		proxy.createProjectIndex(ProjectJavaScriptErrorLogIndex.class);
		proxy.createProjectIndex(ProjectInteractionLogIndex.class);
		proxy.createProjectIndex(ProjectAiLogIndex.class);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(DerivedFindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		proxy.createProjectIndex(ProjectAnalysisProgressIndex.class);
		proxy.createProjectIndex(BranchAnalysisStateIndex.class);
		proxy.createProjectIndex(ProjectPerformanceIndex.class);
		proxy.createProjectIndex(RollbackLogIndex.class);
	}

	@SuppressWarnings("unchecked")
	private static void configureMetricIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The double cast through the raw Class lets these classes reach the overload that takes
		// an index name; this is why the method suppresses unchecked warnings. The names given
		// here are the ones the trigger's placeholders refer to.
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) MetricsIndex.class, "metrics");
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) MetricSchemaIndex.class,
				"metric-schema");
		proxy.createProjectIndex(MetricDirectoryIndex.class, "metric-directory");
		// Created without a name, so no placeholder in configureTriggers refers to it.
		proxy.createProjectIndex(HiddenMetricDirectoryIndex.class);
		proxy.createProjectIndex(MetricTrendIndex.class, "metric-trend");
	}

	private static void configureTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Registers MetricDirectoryIndexSynchronizer as a change processor with output-isolated
		// concurrency and cheap scheduling cost. Each placeholder's right-hand string must equal a
		// name passed to createProjectIndex in configureMetricIndexes.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(MetricDirectoryIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
				.resolveIndexNamePlaceholder("metric-schema-placeholder", "metric-schema")
				.resolveIndexNamePlaceholder("metric-trend-placeholder", "metric-trend")
				.resolveIndexNamePlaceholder("metric-directory-placeholder", "metric-directory"));
	}

	/**
	 * Creates all findings metrics inside the schema
	 */
	private static void createFindingsMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Counts come first, then the summaries; both write into the same schema proxy.
		addFindingsCounts(schema);
		addFindingsSummaries(schema);
	}

	/**
	 * Create the BuiltIn findings count metrics in the schema
	 */
	private static void addFindingsCounts(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Three fixed variants: all findings, red only and yellow only.
		FindingsCountMetric.FINDINGS_COUNT.registerInSchema(schema);
		FindingsCountMetric.FINDINGS_COUNT_RED.registerInSchema(schema);
		FindingsCountMetric.FINDINGS_COUNT_YELLOW.registerInSchema(schema);
	}

	/**
	 * Create the built in findings summary metrics in the schema.
	 */
	private static void addFindingsSummaries(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// These summary metrics are the type that EFindingsMetricCategory.getFindingsSummaryMetric
		// returns, and they are the base from which addFindingsCountByCategoryToSchema derives
		// per-category metrics.
		FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES.registerInSchema(schema);
		FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_RED.registerInSchema(schema);
		FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_YELLOW.registerInSchema(schema);
	}

	@Override
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Uses the same code metric schema that createFindingsMetrics fills during project
		// creation.
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		addFindingsCountMetricsForQualityIndicator(qualityIndicatorName, schema);
	}

	private void addFindingsCountMetricsForQualityIndicator(String qualityIndicatorName, MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// The three flags are checked independently and each adds at most one visible metric
		// (hidden is false), with the quality indicator name passed as the category. Example:
		// flags true, false, true add the ALL and YELLOW metrics for that indicator, but not RED.
		if (qualityIndicatorFindingsCountMetric) {
			addFindingsCountByCategoryToSchema(schema, qualityIndicatorName, false,
					EFindingsMetricCategory.ALL);
		}
		if (qualityIndicatorFindingsCountRedMetric) {
			addFindingsCountByCategoryToSchema(schema, qualityIndicatorName, false,
					EFindingsMetricCategory.RED);
		}
		if (qualityIndicatorFindingsCountYellowMetric) {
			addFindingsCountByCategoryToSchema(schema, qualityIndicatorName, false,
					EFindingsMetricCategory.YELLOW);
		}
	}

	/**
	 * Adds a findings count metric for the given category. The metric is created from the built in summary metric of the given {@link EFindingsMetricCategory}. If the new metric already is part of
	 * the schema then nothing happens
	 *
	 * @param category the category for which the metric is created
	 * @param hidden   whether the created metric is hidden
	 */
	public static void addFindingsCountByCategoryToSchema(MetricSchemaProxy schema, String category,
			boolean hidden, EFindingsMetricCategory metricColor) throws ProjectConfigurationException {
		// metricColor picks the summary metric; category becomes the name the derived metric is
		// built for.
		FindingsCountForAllCategoriesMetric findingsCountForAllCategoriesMetric = metricColor.getFindingsSummaryMetric();
		FindingsCountForSingleCategoryMetric findingsCountMetricForCategory = findingsCountForAllCategoriesMetric
				.createFindingsCountMetricForCategory(category, hidden);

		// The check is keyed on getId(), so applying the same indicator and colour twice registers
		// the metric only once.
		if (!schema.hasMetric(findingsCountMetricForCategory.getId())) {
			findingsCountMetricForCategory.registerInSchema(schema);
		}
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always true for this class, marking it as the core configuration.
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// The configuration itself is registered first, then the three options in the same order
		// as the fields are declared.
		template.registerConfiguration(this);
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountMetric"));
		template.registerQualityIndicatorOption(
				getOptionForField("qualityIndicatorFindingsCountRedMetric"));
		template.registerQualityIndicatorOption(
				getOptionForField("qualityIndicatorFindingsCountYellowMetric"));
	}
}

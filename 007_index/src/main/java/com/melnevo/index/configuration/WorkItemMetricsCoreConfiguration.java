/*
 * Defines the basic work item metrics in the work item metric schema, plus three optional findings
 * density metrics per quality indicator. The constructor calls autoExpose for the three boolean
 * options, which default to false. registerQualityIndicators registers those fields as quality
 * indicator options by their field names. For each quality indicator, applyQualityIndicatorOptions
 * then adds one category-specific density metric per enabled option. configureProject, independent
 * of the options, adds a size metric and three general density metrics. CoreConfiguration and
 * WorkItemCoreConfiguration are declared as required.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.findings.metrics.FindingsCountForAllCategoriesMetric;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.configuration.metrics.SpecItemFindingsDensityForSingleCategoryMetric;
import com.melnevo.index.metrics.MetricNames;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

/** Configuration for the basic metrics available for all work items. */
public class WorkItemMetricsCoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * The three option fields are looked up by their exact names in registerQualityIndicators.
	 * Renaming a field therefore requires changing the matching string passed to
	 * getOptionForField.
	 */
	@ConfigExposed(name = "Spec Item Findings Density",
			description = "Enables metric for the spec item findings density for this quality indicator.") public boolean qualityIndicatorSpecItemFindingsDensityMetric = false;

	@ConfigExposed(name = "Spec Item Findings Density (Red)",
			description = "Enables metric for the red spec item findings density for this quality indicator.") public boolean qualityIndicatorSpecItemFindingsDensityRedMetric = false;

	@ConfigExposed(name = "Spec Item Findings Density (Yellow)",
			description = "Enables metric for the yellow spec item findings density for this quality indicator.") public boolean qualityIndicatorSpecItemFindingsDensityYellowMetric = false;

	public WorkItemMetricsCoreConfiguration() {
		// Runs once per instance, before any overridden method can be called on it.
		autoExpose();
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// WorkItemCoreConfiguration creates the work item metric schema index, which is the schema
		// that getWorkItemMetricSchema hands to the methods below.
		return List.of(CoreConfiguration.class, WorkItemCoreConfiguration.class);
	}

	@Override
	public boolean isCoreConfiguration() { return true; }

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configurationTemplate, Set<ELanguage> enabledLanguages,
			Set<EAnalysisTool> enabledTools) throws ProjectConfigurationException {
		configurationTemplate.registerConfiguration(this);
		// Each call resolves a field by name into an option. The registration order here is
		// general, red, yellow, whereas addFindingsDensityMetricsForCategory checks general, red
		// and then yellow in a different field order.
		configurationTemplate.registerQualityIndicatorOption(
				getOptionForField("qualityIndicatorSpecItemFindingsDensityMetric"));
		configurationTemplate.registerQualityIndicatorOption(
				getOptionForField("qualityIndicatorSpecItemFindingsDensityRedMetric"));
		configurationTemplate.registerQualityIndicatorOption(
				getOptionForField("qualityIndicatorSpecItemFindingsDensityYellowMetric"));
	}

	@Override
	public void applyQualityIndicatorOptions(String qualityIndicatorId, ProjectCreationProxy projectCreationProxy)
			throws ProjectConfigurationException {
		// Called with one quality indicator id at a time. If all three options are true, three
		// metrics are registered for that id; if none are, nothing is added.
		addFindingsDensityMetricsForCategory(qualityIndicatorId, projectCreationProxy.getWorkItemMetricSchema());
	}

	@Override
	public void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
		// Unlike applyQualityIndicatorOptions, this ignores the three options and always adds the
		// same four metrics.
		configureMetricsSchema(projectCreationProxy.getWorkItemMetricSchema());
	}

	/** Registers the metric schema for work items in the corresponding index in the metric schema index. */
	private static void configureMetricsSchema(MetricSchemaProxy workItemSchemaProxy)
			throws ProjectConfigurationException {
		// The same string "-spec-item-size-" serves as the metric id and as the index source.
		// Values are numeric and aggregated with SUM.
		workItemSchemaProxy.addMetric("-spec-item-size-",
				workItemSchemaProxy.createMetricIndexSource("-spec-item-size-"),
				"Spec Item Size", "Size of a spec item denoted by (roughly) the number of characters",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);

		// These three density metrics are registered unconditionally at project level. Only the
		// category-specific variants depend on the options.
		MetricNames.SPEC_ITEM_FINDINGS_DENSITY.registerInSchema(workItemSchemaProxy);
		MetricNames.SPEC_ITEM_FINDINGS_DENSITY_YELLOW.registerInSchema(workItemSchemaProxy);
		MetricNames.SPEC_ITEM_FINDINGS_DENSITY_RED.registerInSchema(workItemSchemaProxy);
	}

	/**
	 * Each enabled option selects its own count metric. For example, with only the red option set
	 * and qiId "q1", one metric is built from FINDINGS_COUNT_BY_CATEGORY_RED for "q1" and the
	 * other two branches are skipped.
	 */
	private void addFindingsDensityMetricsForCategory(String qiId, MetricSchemaProxy workItemMetricSchema)
			throws ProjectConfigurationException {
		if (qualityIndicatorSpecItemFindingsDensityMetric) {
			addFindingsDensityMetricForCategory(qiId, MetricNames.FINDINGS_COUNT_BY_CATEGORY, workItemMetricSchema);
		}
		if (qualityIndicatorSpecItemFindingsDensityRedMetric) {
			addFindingsDensityMetricForCategory(qiId, MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED,  workItemMetricSchema);
		}
		if (qualityIndicatorSpecItemFindingsDensityYellowMetric) {
			addFindingsDensityMetricForCategory(qiId, MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW,  workItemMetricSchema);
		}
	}


	private static void addFindingsDensityMetricForCategory(String qiId,
			FindingsCountForAllCategoriesMetric findingsCountByCategoryMetric, MetricSchemaProxy workItemSchemaProxy)
			throws ProjectConfigurationException {
		// Derives a count metric for the single category qiId from the all-category metric. It
		// then wraps that in a spec item density metric and registers it in the work item schema.
		new SpecItemFindingsDensityForSingleCategoryMetric(
				findingsCountByCategoryMetric.createFindingsCountMetricForCategory(qiId, false))
				.registerInSchema(workItemSchemaProxy);
	}
}

package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.MetricSchemaChangeEntry;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Allows defining custom (code) metrics whose data is provided to Melnevo by an external metric tool.
 */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

	/** The analysis group for custom external metrics in the initial configuration. */
	public static final String CUSTOM_EXTERNAL_METRICS_CATEGORY = "Custom External Metrics";

	/** The folder containing the custom external metrics files. */
	public static final String CUSTOM_METRICS_FOLDER = "custom-external-metrics";

	/** The path to the file with the custom external code metric entries incl. its metric descriptions. */
	public static final String CUSTOM_CODE_METRICS_FILE = CUSTOM_METRICS_FOLDER + "/metric-entries.json";

	/** The path to the file with the custom external non-code metric entries incl. its descriptions. */
	public static final String CUSTOM_NON_CODE_METRICS_FILE = CUSTOM_METRICS_FOLDER + "/non-code-metric-entries.json";

	/** The quality indicator for custom external metrics in the initial configuration. */
	public static final String CUSTOM_METRICS_QUALITY_INDICATOR = "Custom Metrics";

	/**
	 * Loaded once in the constructor, so metrics defined after this object is created are not seen
	 * by it.
	 */
	private final List<MetricSchemaChangeEntry> entries;

	private final ExternalCodeMetricsDescriptionIndex metricsDescriptionIndex;

	/**
	 * Loads the configured custom external code metrics.
	 *
	 * @throws ProjectConfigurationException If the metric data cannot be loaded from the index.
	 */
	public CustomExternalMetricsConfiguration(GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		super(EAnalysisTool.CUSTOM_METRICS, CUSTOM_EXTERNAL_METRICS_CATEGORY);
		try {
			// The cast relies on the global storage system returning an index of the requested
			// class.
			metricsDescriptionIndex = (ExternalCodeMetricsDescriptionIndex) globalStorageSystem
					.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class);
			entries = metricsDescriptionIndex.getAllMetrics();
		} catch (SolmeRioException e) {
			// Any index loading failure is rethrown as a configuration error, so no instance
			// exists without loaded entries.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Validates that the metric ids are unique and that there are no duplicate metric names in the analysis group.
	 *
	 * @param metricEntries the metric entries that should be validated
	 * @throws StorageException thrown on problems loading the existing metric definitions.
	 */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> metricEntries,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex)
			throws StorageException, BadRequestException {
		// A set, so the same message raised by several entries is reported only once.
		Set<String> errorMessages = new HashSet<>();
		errorMessages.addAll(validateUniqueMetricIds(metricEntries));
		errorMessages
				.addAll(validateUniqueMetricDefinitionNamesInGroups(metricEntries, externalMetricsDescriptionIndex));

		if (!errorMessages.isEmpty()) {
			// All collected problems are reported together in one request error, one per line,
			// instead of stopping at the first.
			throw new BadRequestException("Invalid external metric description. " + String.join("\n", errorMessages));
		}
	}

	/**
	 * Seeds the per-group name sets from the stored metrics, then checks the new entries against
	 * them. A stored name is accepted again only when the new entry has the same id, so redefining
	 * an existing metric is allowed but reusing its name under a new id is not.
	 */
	private static Set<String> validateUniqueMetricDefinitionNamesInGroups(List<MetricSchemaChangeEntry> metricEntries,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex) throws StorageException {
		Set<String> errorMessages = new HashSet<>();
		List<MetricSchemaChangeEntry> customExternalMetrics = externalMetricsDescriptionIndex.getAllMetrics();
		Map<String, Set<String>> metricDefinitionNames = new HashMap<>();
		Map<String, String> metricGroupAndNameToId = new HashMap<>();

		customExternalMetrics.forEach(metric -> {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metric, metricDefinitionNames);
			namesInAnalysisGroup.add(metric.getMetricDirectoryEntry().getName());

			String groupAndName = convertAnalysisGroupAndNameToKey(metric);

			// If two stored metrics share a group and name, the later one wins this mapping.
			metricGroupAndNameToId.put(groupAndName, metric.getMetricId());
		});

		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metricEntry, metricDefinitionNames);
			String metricDirectoryEntryName = metricEntry.getMetricDirectoryEntry().getName();
			String groupAndName = convertAnalysisGroupAndNameToKey(metricEntry);

			// For example, a stored metric "Coverage" in group "Tests" with id "cov" lets an entry
			// with id "cov" keep that name, while id "cov2" is rejected.
			if (namesInAnalysisGroup.contains(metricDirectoryEntryName)
					&& !metricEntry.getMetricId().equals(metricGroupAndNameToId.get(groupAndName))) {
				errorMessages.add("Metric name \"" + metricDirectoryEntryName + "\" is not unique in analysis group \""
						+ metricEntry.getAnalysisGroup() + "\".");
				// Skipping the add means a rejected name doesn't grow the set, though it is
				// already present anyway.
				continue;
			}
			// Adding accepted names catches duplicates within the submitted entries themselves,
			// which have no stored id to match.
			namesInAnalysisGroup.add(metricDirectoryEntryName);
		}
		return errorMessages;
	}

	/**
	 * The colon joins group and name, so a group or name that itself contains a colon can map to
	 * the same key as a different pair.
	 */
	private static String convertAnalysisGroupAndNameToKey(MetricSchemaChangeEntry metricEntry) {
		return metricEntry.getAnalysisGroup() + ":" + metricEntry.getMetricDirectoryEntry().getName();
	}

	/**
	 * @param metric              the metric whose analysis group is looked up.
	 * @param metricDefinitionNames a map from analysis group to already known metric descriptions in that groups.
	 *                              It might also contain metric names from the currently updated metric groups.
	 * @return the name of all already known metric definitions in the same analysis group as the provided metric.
	 */
	private static Set<String> getNamesInMetricAnalysisGroup(MetricSchemaChangeEntry metric,
			Map<String, Set<String>> metricDefinitionNames) {
		String analysisGroupName = metric.getAnalysisGroup();
		// Creates the group's set on first use, so the returned set is always the live one stored
		// in the map and additions to it persist.
		metricDefinitionNames.putIfAbsent(analysisGroupName, new HashSet<>());
		return metricDefinitionNames.get(analysisGroupName);
	}

	private static Set<String> validateUniqueMetricIds(List<MetricSchemaChangeEntry> metricEntries) {
		Set<String> errorMessages = new HashSet<>();
		Set<String> uniqueMetricIds = new HashSet<>();
		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			// The first occurrence of an id is kept and every later repeat is reported.
			if (uniqueMetricIds.contains(metricEntry.getMetricId())) {
				errorMessages.add("Metric id \"" + metricEntry.getMetricId() + "\" is not unique.");
				continue;
			}
			uniqueMetricIds.add(metricEntry.getMetricId());
		}
		return errorMessages;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// The analysis group and quality indicator are registered only when custom metrics are
		// among the selected tools.
		if (!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
			return;
		}

		template.registerConfiguration(this);
		// One set of configuration items is registered per analysis group, each under the shared
		// quality indicator.
		Map<String, List<MetricSchemaChangeEntry>> byGroupMap = entries.stream().collect(
				Collectors.groupingBy(MetricSchemaChangeEntry::getAnalysisGroup));
		for (Map.Entry<String, List<MetricSchemaChangeEntry>> mapEntry : byGroupMap.entrySet()) {
			String groupName = mapEntry.getKey();
			List<ConfigurationItemBase> items = new ArrayList<>();
			for (MetricSchemaChangeEntry metricSchemaChangeEntry : mapEntry.getValue()) {
				MetricDescriptor descriptor = new MetricDescriptor(
						metricSchemaChangeEntry.getMetricDirectoryEntry().getName(),
						metricSchemaChangeEntry.getMetricDirectoryEntry().getDescription());
				// Registering the descriptor in the template's code scope is what later lets
				// getProvidedMetrics find it in configureProjectInternal.
				addMetricDescriptor(descriptor, template.getCodeScope());
				items.add(descriptor);
			}
			template.registerConfigurationItems(groupName, CUSTOM_METRICS_QUALITY_INDICATOR, items);
		}

	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		Map<String, List<MetricDescriptor>> metricsByName = getProvidedMetrics(CodeScopeAware.DEFAULT_CODE_SCOPE)
				.stream().collect(Collectors.groupingBy(ConfigurationItemBase::getName));
		for (MetricSchemaChangeEntry metricSchemaChangeEntry : entries) {
			// Looks up each entry's descriptor by name. A metric that registerQualityIndicators
			// never registered gives a null list here and throws. When several entries share a
			// name, only the first descriptor's enabled flag counts.
			if (!metricsByName.get(metricSchemaChangeEntry.getMetricDirectoryEntry().getName()).get(0).isMetricEnabled()) {
				continue;
			}
			MetricDirectorySchemaEntry directoryEntry = metricSchemaChangeEntry.getMetricDirectoryEntry();
			// The metric id doubles as the index source key, so the synchronizer's stored values
			// must use the same id.
			schema.addMetric(metricSchemaChangeEntry.getMetricId(), new IndexMetricSource(metricSchemaChangeEntry.getMetricId()),
					directoryEntry.getName(), directoryEntry.getDescription(), directoryEntry.getValueType(),
					directoryEntry.getAggregation(),
					CollectionUtils.toArray(directoryEntry.getProperties(), EMetricProperty.class));
		}

		// The synchronizer trigger is created even when every metric is disabled.
		proxy.createTrigger(new TriggerBuilder(ExternalMetricsSynchronizer.class, ETriggerConcurrency.PARALLEL)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP)));
	}

}

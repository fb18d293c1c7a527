/*
 * Imports custom metrics whose descriptions are stored in a global index. The constructor reads
 * every stored metric entry once. registerQualityIndicators then creates one MetricDescriptor per
 * entry, grouped by analysis group under the "Custom Metrics" indicator. configureProject adds the
 * enabled entries to the code metric schema and creates a cheap parallel
 * ExternalMetricsSynchronizer trigger. The static validation checks an incoming batch for repeated
 * metric IDs and for names that clash within an analysis group, collecting every message before it
 * throws once.
 */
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
 * Configuration for importing metric data from external metrics providers. For a given input data in the
 * {@link ExternalMetricsSynchronizer} a {@link MetricDescriptor} must be declared in here.
 */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

	/** Name of the Custom External Metrics category in the q-model */
	public static final String CUSTOM_EXTERNAL_METRICS_CATEGORY = "Custom External Metrics";
	/** Path to the directory containing custom external metrics files relative to the index runtime folder. */
	public static final String CUSTOM_METRICS_FOLDER = "custom-external-metrics";
	/**
	 * Path to the file containing the metric descriptions of custom external code metrics the upload index runtime
	 * directory.
	 */
	public static final String CUSTOM_CODE_METRICS_FILE =
			CUSTOM_METRICS_FOLDER + "/metric-entries.json";

	/**
	 * Path to the file containing the metric descriptions of custom external non code metrics the upload index runtime
	 * directory.
	 */
	public static final String CUSTOM_NON_CODE_METRICS_FILE = CUSTOM_METRICS_FOLDER + "/non-code-metric-entries.json";

	/**
	 * The name of the Quality Indicator under which the custom metrics are reported into the q-model.
	 */
	public static final String CUSTOM_METRICS_QUALITY_INDICATOR = "Custom Metrics";

	/**
	 * Snapshot taken in the constructor; later changes to the index are not seen by this instance.
	 */
	private final List<MetricSchemaChangeEntry> entries;
	private final ExternalCodeMetricsDescriptionIndex metricsDescriptionIndex;

	public CustomExternalMetricsConfiguration(GlobalStorageSystem storageSystem) throws ProjectConfigurationException {
		super(EAnalysisTool.CUSTOM_METRICS, CUSTOM_EXTERNAL_METRICS_CATEGORY);
		try {
			// A failure while opening or reading the index is rethrown as a configuration error,
			// so construction fails as a whole.
			metricsDescriptionIndex = (ExternalCodeMetricsDescriptionIndex) storageSystem.openGlobalIndex(
					ExternalCodeMetricsDescriptionIndex.class);
			entries = metricsDescriptionIndex.getAllMetrics();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Checks the validity of the custom external metrics. */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> metricEntries,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex) throws StorageException,
			BadRequestException {
		// A set, so the same message produced twice appears only once in the final error text.
		Set<String> errorMessages = new HashSet<>(0);

		errorMessages.addAll(validateUniqueMetricIds(metricEntries));
		// The name check also takes the metrics already stored in the index into account, while
		// the ID check looks only at the batch.
		errorMessages.addAll(
				validateUniqueMetricDefinitionNamesInGroups(metricEntries, externalMetricsDescriptionIndex));

		if (!errorMessages.isEmpty()) {
			// All problems are joined by newlines into a single exception, so callers see every
			// conflict at once.
			throw new BadRequestException("Invalid external metric description. " + String.join("\n", errorMessages));
		}
	}

	private static Set<String> validateUniqueMetricDefinitionNamesInGroups(List<MetricSchemaChangeEntry> metricEntries,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex) throws StorageException {
		Set<String> errorMessages = new HashSet<>(0);

		// Existing metrics are seeded first; for example, a stored "Lines" in group "A" makes an
		// incoming "Lines" in "A" an error, while "Lines" in group "B" passes.
		List<MetricSchemaChangeEntry> customExternalMetrics = externalMetricsDescriptionIndex.getAllMetrics();

		// metric names within the same analysis group have to be unique
		Map<String, Set<String>> metricDefinitionNames = new HashMap<>();
		// Duplicates among the stored metrics themselves are absorbed by the set and never
		// reported.
		customExternalMetrics.forEach(metric -> {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metric, metricDefinitionNames);
			namesInAnalysisGroup.add(metric.getMetricDirectoryEntry().getName());
		});

		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metricEntry, metricDefinitionNames);

			String metricDirectoryEntryName = metricEntry.getMetricDirectoryEntry().getName();

			// A name clashes with both stored names and names that appear earlier in the same
			// batch; the first occurrence is accepted and each later one is reported.
			if (namesInAnalysisGroup.contains(metricDirectoryEntryName)) {
				errorMessages.add("Metric name \"" + metricDirectoryEntryName + "\" is not unique in analysis group \""
						+ metricEntry.getAnalysisGroup() + "\".");
			} else {
				namesInAnalysisGroup.add(metricDirectoryEntryName);
			}
		}
		return errorMessages;
	}

	private static Set<String> getNamesInMetricAnalysisGroup(MetricSchemaChangeEntry metric,
			Map<String, Set<String>> metricDefinitionNames) {
		String analysisGroupName = metric.getAnalysisGroup();
		// Returns the set held in the map, so names the caller adds to it stay visible for later
		// entries in the same group.
		metricDefinitionNames.putIfAbsent(analysisGroupName, new HashSet<>());
		return metricDefinitionNames.get(analysisGroupName);
	}

	private static Set<String> validateUniqueMetricIds(List<MetricSchemaChangeEntry> metricEntries) {
		Set<String> errorMessages = new HashSet<>(0);

		Set<String> uniqueMetricIds = new HashSet<>();
		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			// For example, IDs [a, b, a, a] produce one message for "a", because the second repeat
			// yields an identical string that the set absorbs.
			if (uniqueMetricIds.contains(metricEntry.getMetricId())) {
				errorMessages.add("Metric id \"" + metricEntry.getMetricId() + "\" is not unique.");
			} else {
				uniqueMetricIds.add(metricEntry.getMetricId());
			}
		}
		return errorMessages;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate indexRootTemplate, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Returns without registering anything unless the custom metrics tool is requested.
		if (!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
			return;
		}

		indexRootTemplate.registerConfiguration(this);
		// Each entry needs a non-null analysis group, because groupingBy rejects null keys.
		Map<String, List<MetricSchemaChangeEntry>> byGroupMap =
				entries.stream().collect(Collectors.groupingBy(MetricSchemaChangeEntry::getAnalysisGroup));

		for (Map.Entry<String, List<MetricSchemaChangeEntry>> mapEntry : byGroupMap.entrySet()) {
			String groupName = mapEntry.getKey();
			List<ConfigurationItemBase> items = new ArrayList<>();
			for (MetricSchemaChangeEntry metricSchemaChangeEntry : mapEntry.getValue()) {
				// Descriptors are keyed by the metric's display name, not its ID, which is how
				// configureProject later finds them again.
				MetricDescriptor descriptor =
						new MetricDescriptor(metricSchemaChangeEntry.getMetricDirectoryEntry().getName(),
								metricSchemaChangeEntry.getMetricDirectoryEntry().getDescription());
				addMetricDescriptor(descriptor, indexRootTemplate.getCodeScope());
				items.add(descriptor);
			}
			// Each analysis group becomes its own item group under the shared Custom Metrics
			// quality indicator.
			indexRootTemplate.registerConfigurationItems(groupName, CUSTOM_METRICS_QUALITY_INDICATOR, items);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {
		MetricSchemaProxy codeSchema = project.getCodeMetricSchema();
		// Several entries with the same name in different analysis groups share one list here, and
		// only its first descriptor's state is consulted below.
		Map<String, List<MetricDescriptor>> metricsByName =
				getProvidedMetrics(CodeScopeAware.DEFAULT_CODE_SCOPE).stream()
						.collect(Collectors.groupingBy(ConfigurationItemBase::getName));

		for (MetricSchemaChangeEntry metricSchemaChangeEntry : entries) {
			// Relies on a descriptor existing in the default code scope for every entry name, as
			// registerQualityIndicators adds for the template's scope; entries whose metric is
			// disabled are left out of the schema.
			if (!metricsByName.get(metricSchemaChangeEntry.getMetricDirectoryEntry().getName()).get(0)
					.isMetricEnabled()) {
				continue;
			}

			MetricDirectorySchemaEntry directoryEntry = metricSchemaChangeEntry.getMetricDirectoryEntry();
			// The metric ID is both the schema key and the index source from which values are
			// read.
			codeSchema.addMetric(metricSchemaChangeEntry.getMetricId(),
					new IndexMetricSource(metricSchemaChangeEntry.getMetricId()), directoryEntry.getName(),
					directoryEntry.getDescription(), directoryEntry.getValueType(), directoryEntry.getAggregation(),
					CollectionUtils.toArray(directoryEntry.getProperties(), EMetricProperty.class));
		}

		// The trigger is created even when no metric is enabled, unlike the Cppcheck
		// configurations, which skip it for an empty selection.
		project.createTrigger(
				new TriggerBuilder(ExternalMetricsSynchronizer.class, ETriggerConcurrency.PARALLEL).setCost(
						ETriggerCost.CHEAP));
	}
}

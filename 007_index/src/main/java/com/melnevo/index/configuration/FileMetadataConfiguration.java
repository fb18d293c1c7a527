/*
 * Adds six file metadata metrics to a project's code metric schema and registers a trigger that
 * runs MetaDataMetricSynchronizer with parallel concurrency. configureProject does both in that
 * order, so the metrics are added before the trigger is created. The configuration reports itself
 * as core and registers itself with the template whatever languages and tools are selected.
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
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.metadata.MetaDataMetricSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/** Configuration that adds ABAP metadata support on top of plain File analysis and adds the associated triggers. */
public class FileMetadataConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		registerAbapMetrics(proxy.getCodeMetricSchema());
		proxy.createTrigger(new TriggerBuilder(MetaDataMetricSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Each metric takes its values from an index source whose key equals the metric id, and each
	 * is marked quality-neutral. The aggregation decides how the values of individual files
	 * combine for a directory.
	 */
	private void registerAbapMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Timestamps combine with MIN, so a directory reports the earliest creation date among its
		// files. lastUpdateDateTime below uses MAX to report the most recent update instead.
		schema.addMetric("creationDate", schema.createMetricIndexSource("creationDate"), "Creation Date",
				"Creation date of the file",
				EMetricValueType.TIMESTAMP, MetricDirectorySchemaEntry.EAggregation.MIN,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});
		schema.addMetric("lastUpdateDateTime", schema.createMetricIndexSource("lastUpdateDateTime"),
				"Latest Update", "The latest time the file got updated", EMetricValueType.TIMESTAMP,
				MetricDirectorySchemaEntry.EAggregation.MAX,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});
		// The four counter-set metrics combine with UNION, so a directory lists every distinct
		// value found in its files. For two files from originating systems A and B, the directory
		// shows both A and B.
		schema.addMetric("originatingSystem", schema.createMetricIndexSource("originatingSystem"),
				"Originating System", "The originating system of the file",
				EMetricValueType.COUNTER_SET,
				MetricDirectorySchemaEntry.EAggregation.UNION,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});
		schema.addMetric("programType", schema.createMetricIndexSource("programType"), "Program Type",
				"The program type of the file",
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.UNION,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});
		schema.addMetric("languageVersion", schema.createMetricIndexSource("languageVersion"),
				"Language Version", "The language version of the file", EMetricValueType.COUNTER_SET,
				MetricDirectorySchemaEntry.EAggregation.UNION,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});
		schema.addMetric("authorizationGroup", schema.createMetricIndexSource("authorizationGroup"),
				"Authorization Group", "The authorization group of the file", EMetricValueType.COUNTER_SET,
				MetricDirectorySchemaEntry.EAggregation.UNION,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Registered unconditionally; the languages and tools arguments are not consulted.
		template.registerConfiguration(this);
	}
}

/*
 * Declares nine blacklist count metrics, each with a descriptor. The descriptors are shown to the
 * configuration template under one analysis group. When a project is created, only the metrics
 * whose descriptor is enabled are registered in the code metric schema. COMPLETE and TOLERATED_RED
 * start enabled and the other seven start disabled.
 */
package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.findings.metrics.BlacklistCountMetric;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Configures the metrics counting flagged (blacklisted) findings.
 */
public class FlaggedFindingsConfiguration extends AnalysisConfigurationBase {

	private static final String ADDITIONAL_FINDING_METRICS_ANALYSIS_GROUP_NAME = "Additional Finding Metrics";
	/**
	 * The field initializer runs before the constructor body, so the list is filled when the
	 * constructor adds the descriptors. List order is the order in which items reach the template
	 * and the schema.
	 */
	private final List<MetricHolder> metrics = Arrays.asList(new MetricHolder(BlacklistCountMetric.COMPLETE, true),
			new MetricHolder(BlacklistCountMetric.COMPLETE_RED),
			new MetricHolder(BlacklistCountMetric.COMPLETE_YELLOW),
			new MetricHolder(BlacklistCountMetric.TOLERATED),
			new MetricHolder(BlacklistCountMetric.TOLERATED_RED, true),
			new MetricHolder(BlacklistCountMetric.TOLERATED_YELLOW),
			new MetricHolder(BlacklistCountMetric.FALSE_POSITIVE),
			new MetricHolder(BlacklistCountMetric.FALSE_POSITIVE_RED),
			new MetricHolder(BlacklistCountMetric.FALSE_POSITIVE_YELLOW));

	/**
	 * Every descriptor is added under the default code scope.
	 */
	public FlaggedFindingsConfiguration() {
		metrics.stream().map(MetricHolder::getDescriptor)
				.forEach(metric -> addMetricDescriptor(metric, CodeScopeAware.DEFAULT_CODE_SCOPE));
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// This configuration depends on CoreConfiguration.
		return Collections.singletonList(CoreConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		List<ConfigurationItemBase> items = new ArrayList<>();
		for (MetricHolder metricHolder : metrics) {
			items.add(metricHolder.getDescriptor());
		}
		// All nine descriptors go under the single group name, in list order.
		template.registerConfigurationItems(ADDITIONAL_FINDING_METRICS_ANALYSIS_GROUP_NAME, null, items);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		registerFlaggedFindingsMetrics(proxy.getCodeMetricSchema());
	}

	private void registerFlaggedFindingsMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		for (MetricHolder m : metrics) {
			// Enablement is read from the descriptor when the project is configured. With the
			// initial flags, only COMPLETE and TOLERATED_RED reach the schema.
			if (m.getDescriptor().isMetricEnabled()) {
				m.getMetric().registerInSchema(schema);
			}
		}
	}

	/**
	 * Keeps each metric next to its descriptor, so the enabled check on the descriptor decides
	 * whether the paired metric is registered.
	 */
	private static class MetricHolder {

		/**
		 * Holders built with the one-argument constructor start disabled.
		 */
		private static final boolean DEFAULT_ENABLED = false;
		private final MetricDescriptor descriptor;
		private final BlacklistCountMetric metric;

		MetricHolder(BlacklistCountMetric metric) {
			this(metric, DEFAULT_ENABLED);
		}

		MetricHolder(BlacklistCountMetric metric, boolean enabled) {
			this.metric = metric;
			this.descriptor = createMetricDescriptor(metric, enabled);
		}

		public MetricDescriptor getDescriptor() {
			return descriptor;
		}

		public BlacklistCountMetric getMetric() {
			return metric;
		}

		private static MetricDescriptor createMetricDescriptor(BlacklistCountMetric metric, boolean enabled) {
			// The descriptor takes the metric's own name and description, so the template shows
			// the same text as the metric.
			return new MetricDescriptor(metric.getName(), metric.getDescription(), enabled);
		}
	}
}

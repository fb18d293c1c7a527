package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;

import java.util.Set;

/**
 * Configuration item representing a single metric or measure type.
 */
public class MetricDescriptor extends ConfigurationItemBase {

	/**
	 * Holds the current activation state; setValue may change it after construction.
	 */
	@JsonProperty("metricEnabled")
	private boolean metricEnabled;

	/**
	 * Constructs new metric descriptor or requiredTool and a default activation state of true.
	 */
	public MetricDescriptor(String name, String description) {
		// A metric created this way is enabled.
		this(name, description, true);
	}

	/**
	 * Constructs new metric descriptor or requiredTool with default visibility.
	 *
	 * @param defaultEnablement whether the metric is enabled by default. This is also used as default activation state.
	 */
	public MetricDescriptor(String name, String description, boolean defaultEnablement) {
		this(name, description, defaultEnablement, EConfigVisibility.DEFAULT);
	}

	/**
	 * @param defaultEnablement whether the metric is enabled by default. This is also used as default activation state.
	 */
	public MetricDescriptor(String name, String description,
							boolean defaultEnablement, EConfigVisibility visibility) {

		super(name, description, visibility);
		this.metricEnabled = defaultEnablement;
	}

	/**
	 * The copy constructor.
	 */
	public MetricDescriptor(MetricDescriptor other) {
		// Copies the current state, so an enablement already changed by setValue is kept.
		this(other.getName(), other.getDescription(), other.isMetricEnabled(), other.getVisibility());
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// Metrics do not depend on any external tool, so this always holds.
		return true;
	}

	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/**
	 * @see ConfigurationItemBase#setValue(String, CodeScopeName)
	 */
	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Parsing and rejecting invalid text are left to BooleanOptionDescriptor. The code scope
		// is ignored.
		this.metricEnabled = BooleanOptionDescriptor.parseBoolean(optionValue, getName());
	}

	@Override
	public boolean isActive() {
		return metricEnabled;
	}
}

/*
 * A configuration item that holds a single on/off flag for a metric. Every constructor chains down
 * to the four-argument one, which defaults to enabled and DEFAULT visibility. setValue parses
 * option text into the flag, and isActive reports it.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * Description of a metric.
 */
public class MetricDescriptor extends ConfigurationItemBase {

	@JsonProperty
	private boolean metricEnabled;

	/**
	 * Creates an enabled metric descriptor.
	 */
	public MetricDescriptor(String name, String description) {
		this(name, description, true);
	}

	/**
	 * Creates an metric descriptor with {@link ConfigExposed.EConfigVisibility#DEFAULT}.
	 */
	public MetricDescriptor(String name, String description, boolean enabled) {
		this(name, description, enabled, ConfigExposed.EConfigVisibility.DEFAULT);
	}

	/**
	 * Creates an metric descriptor.
	 */
	public MetricDescriptor(String name, String description, boolean enabled,
			ConfigExposed.EConfigVisibility visibility) {
		super(name, description, visibility);
		this.metricEnabled = enabled;
	}

	/**
	 * Copy-constructor
	 */
	public MetricDescriptor(MetricDescriptor other) {
		// Copies the other descriptor's current flag, which setValue may have changed, so the copy
		// does not revert to its constructor default.
		this(other.getName(), other.getDescription(), other.isMetricEnabled(), other.getVisibility());
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// Metrics do not depend on any analysis tool, so this holds for any tool set, including an
		// empty one.
		return true;
	}

	/**
	 * Returns true if the metric is enabled.
	 */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/**
	 * Sets the {@link #metricEnabled} flag
	 */
	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// The item name is passed along with the text. Because the assignment runs only after
		// parseBoolean returns, a parse that throws leaves metricEnabled unchanged.
		metricEnabled = BooleanOptionDescriptor.parseBoolean(optionValue, getName());
	}

	@Override
	public boolean isActive() {
		return metricEnabled;
	}
}

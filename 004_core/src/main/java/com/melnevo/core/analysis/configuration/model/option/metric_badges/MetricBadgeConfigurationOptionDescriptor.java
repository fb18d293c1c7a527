/*
 * Exposes the metric badges setting as a configuration option: the raw option string is parsed as
 * JSON into a MetricBadgesConfiguration, and the default is an empty configuration whose JSON form
 * also serves as the default string.
 */
package com.melnevo.core.analysis.configuration.model.option.metric_badges;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.io.Serial;
import java.lang.reflect.Field;

import org.solmerio.engine.core.core.SolmeRioException;

public class MetricBadgeConfigurationOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	public MetricBadgeConfigurationOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@Override
	protected MetricBadgesConfiguration parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			return MetricBadgesConfiguration.deserializeFromJson(optionValue);
		} catch (SolmeRioException ex) {
			// A SolmeRioException raised while parsing is rethrown as
			// ProjectConfigurationException, with the original exception kept as its cause.
			throw new ProjectConfigurationException("Unable to parse metric badges connector configuration.", ex);
		}
	}

	@Override
	public MetricBadgesConfiguration getDefaultValue() {
		return new MetricBadgesConfiguration();
	}

	@Override
	public String getDefaultValueAsString() {
		// Built from getDefaultValue, so the string default and the object default cannot drift
		// apart.
		return getDefaultValue().serializeToJson();
	}
}

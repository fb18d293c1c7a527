/*
 * Describes a configuration option whose value is a NumericThresholds pair exchanged as JSON text.
 * parseValue turns the JSON into a NumericThresholds and accepts it only if yellow is strictly
 * below red. normalizeValue, retrieveValueAsString and getDefaultValueAsString turn values back
 * into JSON through JsonUtils, so input and output use the same form.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;

import java.lang.reflect.Field;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

public class NumericThresholdsOptionDescriptor extends ConfigOptionDescriptorBase {

	public NumericThresholdsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/**
	 * Constructor with an explicit behaviour.
	 */
	public NumericThresholdsOptionDescriptor(String name, String description,
											 IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		return getValueAsString(retrieveValue(codeScopeName));
	}

	@Override
	public String getDefaultValueAsString() {
		// An unset default is reported as null instead of being passed to the serializer.
		if (defaultValue == null) {
			return null;
		}
		return JsonUtils.serializeToJSON(defaultValue);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			NumericThresholds thresholds = JsonUtils.deserializeFromJsonWithNullCheck(optionValue,
					NumericThresholds.class);
			// Equal values are rejected as well: yellow 5 with red 10 passes, yellow 10 with red
			// 10 fails.
			if (thresholds.getYellowThreshold() >= thresholds.getRedThreshold()) {
				throw new ProjectConfigurationException(
						"Error: lower threshold is higher than or equal to upper threshold for option " + getName());
			}
			return thresholds;
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(
					"Could not parse thresholds for option " + getName() + ": " + e.getMessage(), e);
		}
	}

	private static String getValueAsString(Object value) {
		return JsonUtils.serializeToJSON(value);
	}

	@Override
	public @NonNull String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		// Running the input through parseValue first means that normalizing also enforces the
		// yellow-below-red rule.
		return getValueAsString(parseValue(value));
	}
}

/*
 * Converts a badge configuration option between its JSON text and a typed configuration object.
 * Subclasses pick the concrete type through getBadgesConfigurationClass and supply the empty
 * default through initBadgeConfiguration. Parsing, the default value and its string form are all
 * built on those two hooks.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.lang.reflect.Field;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** Base merge request badge form option descriptor. */
public abstract class BadgeConfigurationOptionDescriptorBase<T extends BadgesConfigurationBase<? extends IBadgeConfigurationEntry>>
		extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	protected BadgeConfigurationOptionDescriptorBase(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@Override
	protected T parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// The class returned by the subclass is the deserialization target, so it must be the
			// same type the subclass declares as T.
			return JsonUtils.deserializeFromJson(optionValue, getBadgesConfigurationClass());
		} catch (SolmeRioException ex) {
			// Parse failures are rethrown as the checked ProjectConfigurationException this method
			// declares, with the original kept as the cause.
			throw new ProjectConfigurationException("Unable to parse metric badges connector configuration.", ex);
		}
	}

	@Override
	public @NonNull T getDefaultValue() {
		// Each call builds a new object through the subclass hook, so callers never share one
		// default instance.
		return initBadgeConfiguration();
	}

	@Override
	public @NonNull String getDefaultValueAsString() {
		// The string default is the JSON of a fresh default object, in the same JSON form that
		// parseValue reads back.
		return getDefaultValue().serializeToJson();
	}

	public abstract @NonNull T initBadgeConfiguration();

	public abstract Class<T> getBadgesConfigurationClass();
}

package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;
import java.time.Duration;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An option descriptor for {@link DurationField}.
 */
@NullMarked
@ExportToTypeScript
public class DurationOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Type name of duration options. */
	public static final String TYPE_NAME = "Duration";

	/**
	 * Name of the JSON property of the field {@link #defaultUnit}.
	 */
	private static final String DEFAULT_UNIT_PROPERTY = "defaultUnit";

	/** The default duration unit used to interpret offsets provided without unit. */
	@JsonProperty(DEFAULT_UNIT_PROPERTY)
	private final @Nullable EDurationUnit defaultUnit;

	/**
	 * Whether this option can be disabled. If set, the value will be <code>null</code> instead of {@link Duration#ZERO}
	 * if disabled.
	 */
	@JsonIgnore
	private final boolean allowDisable;

	/** Constructor for an exposed field. */
	public DurationOptionDescriptor(ConfigExposed annotation, Field field, EDurationUnit defaultUnit,
									boolean allowDisable) {
		super(annotation, field);
		this.defaultUnit = defaultUnit;
		this.allowDisable = allowDisable;
	}

	/** Used when deserializing from JSON. */
	@JsonCreator
	public DurationOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
		// Deserialized descriptors get no unit and cannot be disabled.
		super(name, description);
		this.defaultUnit = null;
		this.allowDisable = false;
	}

	public @Nullable EDurationUnit getDefaultUnit() {
		return defaultUnit;
	}

	@Override
	protected @Nullable Duration parseValue(String optionValue) throws ProjectConfigurationException {
		// Only the exposed-field constructor sets a unit; a descriptor built from JSON has none
		// and must not parse values.
		CCSMAssert.isNotNull(defaultUnit);

		boolean optionValueIsEmpty = StringUtils.isEmpty(optionValue);
		// With disabling allowed, an empty value or "-1" (surrounding whitespace ignored) maps to
		// null instead of a duration.
		if (allowDisable && (optionValueIsEmpty || "-1".equals(optionValue.trim()))) {
			// Duration option is disabled
			return null;
		}

		// Without disabling, an empty value means a zero duration rather than an error.
		if (optionValueIsEmpty) {
			return Duration.ZERO;
		}

		try {
			return DurationFormat.parse(optionValue, defaultUnit);
		} catch (IllegalArgumentException e) {
			// Parse failures are rethrown as configuration errors naming the option and the raw
			// value.
			throw new ProjectConfigurationException("Invalid duration for option " + getName() + ": " + optionValue, e);
		}
	}

	@Override
	public @Nullable Duration retrieveValue(CodeScopeName codeScopeName) {
		// Null here is valid only for options that can be disabled.
		Duration value = (Duration) super.retrieveValue(codeScopeName);
		if (!allowDisable) {
			// value can only be null if option can be disabled
			CCSMAssert.isNotNull(value);
		}
		return value;
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		Duration value = retrieveValue(codeScopeName);
		// A disabled option is shown as an empty string, which parseValue reads back as disabled.
		if (value == null) {
			return "";
		}
		return DurationFormat.format(value);
	}

	@Override
	public String getDefaultValueAsString() {
		// No default is shown as an empty string.
		if (defaultValue == null) {
			return "";
		}
		return DurationFormat.format((Duration) defaultValue);
	}
}

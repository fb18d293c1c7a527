/*
 * Turns a configured duration text into a java.time.Duration, using a default unit for bare
 * numbers, and formats stored durations back for display and for the web UI. When disabling is
 * allowed, an empty value or -1 parses to null. Otherwise an empty value means zero, and the
 * retrieve methods assert that a stored value exists. Parsing depends on the default unit, which
 * only the annotation-based constructor supplies.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.Serial;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Objects;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A duration in the project configuration.
 */
@NullMarked
@ExportToTypeScript
public class DurationOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	public static final String TYPE_NAME = "Duration";

	/**
	 * Serialized so clients see the unit. It is null for descriptors built by the Json creator.
	 */
	@JsonProperty
	private final @Nullable EDurationUnit defaultUnit;

	/**
	 * Not serialized, so a descriptor rebuilt from Json always has this set to false.
	 */
	@JsonIgnore
	private final boolean allowDisable;

	/**
	 * @param defaultUnit
	 *            the unit used to convert numeric values
	 * @param allowDisable
	 *            whether an empty value or -1 disables the option
	 */
	public DurationOptionDescriptor(ConfigExposed annotation, Field field, EDurationUnit defaultUnit,
			boolean allowDisable) {
		super(annotation, field);
		this.defaultUnit = defaultUnit;
		this.allowDisable = allowDisable;
	}

	@JsonCreator
	public DurationOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
		this.defaultUnit = null;
		this.allowDisable = false;
	}

	/**
	 * @return the unit will be used to convert numeric values.
	 */
	public @Nullable EDurationUnit getDefaultUnit() {
		return defaultUnit;
	}

	@Override
	protected @Nullable Duration parseValue(String optionValue) throws ProjectConfigurationException {
		// Fails for descriptors that came from the Json creator, since only the other constructor
		// sets a unit.
		CCSMAssert.isNotNull(defaultUnit);
		boolean optionValueIsEmpty = StringUtils.isEmpty(optionValue);
		// The || short-circuits, so trim runs only on non-empty text. With disabling on, " -1 "
		// trims to "-1" and yields null.
		if (allowDisable && (optionValueIsEmpty || "-1".equals(optionValue.trim()))) {
			return null;
		}
		// Without disabling, empty text means a zero duration rather than an absent one, and "-1"
		// falls through to the parser.
		if (optionValueIsEmpty) {
			return Duration.ZERO;
		}
		try {
			return DurationFormat.parse(optionValue, defaultUnit);
		} catch (IllegalArgumentException e) {
			throw new ProjectConfigurationException("Invalid duration for option " + getName() + ": " + optionValue, e);
		}
	}

	@Override
	public @Nullable Duration retrieveValue(CodeScopeName codeScopeName) {
		Duration value = (Duration) super.retrieveValue(codeScopeName);
		// A null stored value is tolerated only for options that may be disabled.
		if (!allowDisable) {
			CCSMAssert.isNotNull(value);
		}
		return value;
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		Duration value = retrieveValue(codeScopeName);
		// A disabled option is shown as empty text.
		if (value == null) {
			return "";
		}
		return DurationFormat.format(value);
	}

	@Override
	protected @Nullable Object toUiRepresentation(@Nullable Object fieldValue) {
		if (fieldValue == null) {
			return null;
		}
		return DurationFormat.format((Duration) fieldValue);
	}

	@Override
	public String getDefaultValueAsString() {
		// Uses the default value's own toString rather than DurationFormat, and gives empty text
		// when no default exists.
		return Objects.toString(defaultValue, "");
	}
}

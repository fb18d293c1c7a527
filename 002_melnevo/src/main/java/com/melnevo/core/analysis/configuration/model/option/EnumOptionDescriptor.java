/*
 * Describes a configuration option backed by an enum field. At construction it reads the enum's
 * constants by reflection and keeps them for parsing. It also builds a parallel list of name and
 * readable-name pairs, which is serialized as "enumConstants". Parsing matches text against the
 * constant names, ignoring case.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	@JsonIgnore
	private final List<Enum<?>> enumConstants;

	@JsonProperty("enumConstants")
	private final List<EnumDisplayEntry> enumConstantsForFrontend;

	public EnumOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, field.getType().getSimpleName());
		// Checked before the cast below, because getEnumConstants returns null for a type that is
		// not an enum.
		CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()), "This descriptor can only be used with enums");
		enumConstants = Arrays.asList((Enum<?>[]) field.getType().getEnumConstants());
		enumConstantsForFrontend = buildFrontendConstants(enumConstants);
	}

	private static List<EnumDisplayEntry> buildFrontendConstants(List<Enum<?>> constants) {
		return constants.stream().map(constant -> {
			// Constants of an enum implementing IReadableNameEnum show their readable name, e.g.
			// EPatternType.ANT shows "Glob"; others show their plain name.
			String readableName = constant instanceof IReadableNameEnum readable ? readable.getReadableName()
					: constant.name();
			return new EnumDisplayEntry(constant.name(), readableName);
		}).toList();
	}

	/**
	 * Returns the display entries rather than the enum constants themselves.
	 */
	public List<?> getEnumConstants() {
		return enumConstantsForFrontend;
	}

	@Override
	protected Object parseValue(String optionValue) {
		// The first case-insensitive name match wins, so "regex" yields REGEX; text with no match,
		// including empty text, throws.
		for (Enum<?> constant : enumConstants) {
			if (constant.name().equalsIgnoreCase(optionValue)) {
				return constant;
			}
		}
		throw new IllegalArgumentException("Unknown enum: " + optionValue);
	}

	@ExportToTypeScript
	record EnumDisplayEntry(@JsonProperty("name") String name, @JsonProperty("readableName") String readableName)
			implements Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		@JsonProperty("name")
		public String name() {
			return name;
		}

		@Override
		@JsonProperty("readableName")
		public String readableName() {
			return readableName;
		}
	}
}

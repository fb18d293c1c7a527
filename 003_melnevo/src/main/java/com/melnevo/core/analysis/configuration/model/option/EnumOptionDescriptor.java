/*
 * Describes an option whose field is an enum. It collects the enum's constants at construction and
 * exposes them to the frontend as pairs of name and readable name. Text is parsed by matching
 * constant names without regard to case.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Descriptor for configuration values that are enums. */
@ExportToTypeScript
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Kept for parsing only and left out of Json; the frontend gets enumConstantsForFrontend
	 * instead.
	 */
	@JsonIgnore
	private final List<Enum<?>> enumConstants;

	@JsonProperty
	private final List<EnumDisplayEntry> enumConstantsForFrontend;

	@SuppressWarnings("unchecked")
	public EnumOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, field.getType().getSimpleName());

		// Guards the cast below, since getEnumConstants returns null for a type that is not an
		// enum.
		CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()), "This descriptor can only be used with enums");
		this.enumConstants = Arrays.asList((Enum<?>[]) field.getType().getEnumConstants());
		this.enumConstantsForFrontend = buildFrontendConstants(this.enumConstants);
	}

	private static List<EnumDisplayEntry> buildFrontendConstants(List<Enum<?>> constants) {
		return constants.stream()
				.map(constant -> {
					String readableName;
					// Enums implementing IReadableNameEnum supply their own label. Others show
					// their constant name, so both fields of the entry can be equal.
					if (constant instanceof IReadableNameEnum readable) {
						readableName = readable.getReadableName();
					} else {
						readableName = constant.name();
					}
					return new EnumDisplayEntry(constant.name(), readableName);
				})
				.toList();
	}

	/**
	 * @return the enum constants this option can take.
	 */
	public List<?> getEnumConstants() {
		return enumConstantsForFrontend;
	}

	@Override
	protected Object parseValue(String optionValue) {
		// Constants are checked in declaration order, so "red" matches a constant named RED. An
		// unknown name throws an IllegalArgumentException rather than a
		// ProjectConfigurationException.
		for (Enum<?> constant : this.enumConstants) {
			if (constant.name().equalsIgnoreCase(optionValue)) {
				return constant;
			}
		}

		throw new IllegalArgumentException("Unknown enum: " + optionValue);
	}

	@ExportToTypeScript
	record EnumDisplayEntry(
			@JsonProperty("name") String name,
			@JsonProperty("readableName") String readableName
	) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * The accessors are overridden only to attach the Json property names.
		 */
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

package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An {@link ConfigOptionDescriptorBase} for {@link Enum}s. When used, the set of enumerated
 * values will be serialized.
 */
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("enumConstants")
	private List<Enum<?>> enumConstants;

	/** Constructor. */
	public EnumOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, field.getType().getSimpleName());
		// The collection type is set to the enum's simple name, so clients can tell which enum the
		// options belong to.
		CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()), "This descriptor can only be used with enums");

		// Force cast, because of the isTrue assertion above
		@SuppressWarnings("unchecked")
		Class<Enum<?>> enumClass = (Class<Enum<?>>) field.getType();
		// All constants are captured here and serialized, so clients can offer exactly these
		// choices.
		enumConstants = Arrays.asList(enumClass.getEnumConstants());
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) {
		for (Enum<?> constant : enumConstants) {
			// Matching ignores case, so "default" selects DEFAULT. A null value matches nothing
			// and leads to the IllegalArgumentException below.
			if (constant.name().equalsIgnoreCase(optionValue)) {
				return constant;
			}
		}
		// This IllegalArgumentException is not wrapped by parseValue itself, so callers of
		// setValue see it unchanged.
		throw new IllegalArgumentException("Unknown enum: " + optionValue);
	}
}

package com.melnevo.core.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Class that contains metadata for an IOption parameter class. */
public class OptionParameterDescriptor {

	/** Unique identifier for the parameter. */
	@JsonProperty("id")
	private final String id;

	/** The display name. */
	@JsonProperty("name")
	private final String name;

	/** The description for this option. */
	@JsonProperty("description")
	private final String description;

	/** The type of the parameter. */
	@JsonProperty("type")
	private final EOptionParameterType type;

	/** See {@link OptionFieldDescription#dependentOptions()}. */
	@JsonProperty("dependentOptions")
	private final String[] dependentOptions;

	/**
	 * If true, this option should be hidden.
	 */
	@JsonProperty("hidden")
	private final boolean hidden;

	/**
	 * When {@link #type} is an enum, this list contains the string form of the constants of that enum.
	 */
	@JsonProperty("enumConstants")
	private final List<String> enumConstants;

	/** Creates an descriptor of the given field for an IOption implementation. */
	public OptionParameterDescriptor(Field field) {
		// getId fails if the field lacks @JsonProperty, so that annotation is mandatory.
		this.id = getId(field);
		this.type = getParameterType(field);
		// Fields whose type cannot be mapped fail here with a message listing the allowed types.
		if (this.type == null) {
			CCSMAssert.fail("Option fields must be " + String.class.getSimpleName() + " (with optional annotations @"
					+ DateOption.class.getSimpleName() + ", @" + PasswordOption.class.getSimpleName() + ", @"
					+ HashedPasswordOption.class.getSimpleName() + ", @"
					+ ScheduleOption.class.getSimpleName() + ", @"
					+ MultilineOption.class.getSimpleName() + "), " +
					int.class.getSimpleName() + ", " + double.class.getSimpleName() + ", " + boolean.class
					.getSimpleName() + ", enum, or have @" + OptionParameterType.class.getSimpleName()
					+ " annotation: " + field);
		}
		CCSMAssert.isTrue(field.isAnnotationPresent(OptionFieldDescription.class),
				"Option fields must be annotated with " + OptionFieldDescription.class.getSimpleName() + ": " + field);
		OptionFieldDescription annotation = field.getAnnotation(OptionFieldDescription.class);
		name = annotation.name();
		description = annotation.description();
		dependentOptions = annotation.dependentOptions();
		boolean fieldHidden = annotation.hidden();
		// A set feature toggle overrides the hidden flag: the field is shown exactly when the
		// toggle is enabled.
		if (annotation.visibilityFeatureToggle() != EFeatureToggle.NONE) {
			fieldHidden = !annotation.visibilityFeatureToggle().isEnabled();
		}
		hidden = fieldHidden;
		// Only ENUM fields list constants; all others use an empty list, never null.
		if (this.type == EOptionParameterType.ENUM) {
			enumConstants = extractEnumConstants(field);
		} else {
			enumConstants = Collections.emptyList();
		}
	}

	/** Returns the id for the field. */
	private static String getId(Field field) {
		CCSMAssert.isTrue(field.isAnnotationPresent(JsonProperty.class),
				"Option fields must be annotated with " + JsonProperty.class.getSimpleName() + ": " + field);
		JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
		String value = jsonProperty.value();
		// An empty @JsonProperty value falls back to the Java field name, matching the JSON name.
		if (StringUtils.isEmpty(value)) {
			return field.getName();
		}
		return value;
	}

	/** Returns the type of the field. */
	private static EOptionParameterType getParameterType(Field field) {
		// An explicit @OptionParameterType overrides type inference, even on unsupported Java
		// types.
		if (field.isAnnotationPresent(OptionParameterType.class)) {
			return field.getAnnotation(OptionParameterType.class).value();
		}
		Class<?> type = field.getType();
		if (type == boolean.class || type == Boolean.class) {
			return EOptionParameterType.BOOLEAN;
		} else if (type == int.class || type == Integer.class) {
			return EOptionParameterType.INTEGER;
		} else if (type == double.class || type == Double.class) {
			return EOptionParameterType.DOUBLE;
		} else if (type == String.class) {
			// The first matching annotation wins: a String with both @DateOption and
			// @PasswordOption is DATE.
			if (field.isAnnotationPresent(DateOption.class)) {
				return EOptionParameterType.DATE;
			} else if (field.isAnnotationPresent(PasswordOption.class) || field.isAnnotationPresent(
					HashedPasswordOption.class)) {
				return EOptionParameterType.PASSWORD;
			} else if (field.isAnnotationPresent(ScheduleOption.class)) {
				return EOptionParameterType.SCHEDULE;
			} else if (field.isAnnotationPresent(MultilineOption.class)) {
				return EOptionParameterType.MULTILINE;
			}
			return EOptionParameterType.STRING;
		} else if (Enum.class.isAssignableFrom(type)) {
			return EOptionParameterType.ENUM;
		}
		// Null signals an unsupported type; the constructor turns it into a failure.
		return null;
	}

	/** Returns the string form of the possible values of the given enum. */
	private static List<String> extractEnumConstants(Field field) {
		Class<?> enumClass = field.getType();
		Object[] constants = enumClass.getEnumConstants();
		// Uses toString, so an enum overriding it exports those strings and not the constant
		// names.
		return Arrays.stream(constants).map(Object::toString).toList();
	}

	/** Getter. */
	public String getId() {
		return id;
	}

	/** Getter. */
	public String getName() {
		return name;
	}

	/** Getter. */
	public String getDescription() {
		return description;
	}

	/** Getter. */
	public String[] getDependentOptions() {
		return dependentOptions;
	}

	/** Getter. */
	public EOptionParameterType getType() {
		return type;
	}

	/** Getter. */
	public List<String> getEnumConstants() {
		return enumConstants;
	}

	/** Getter. */
	public boolean isHidden() {
		return hidden;
	}

}

package com.melnevo.core.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Describes a single parameter of an {@link IOption}.
 * 
 */
public class OptionParameterDescriptor {

	/** Unique identifier for this particular option. */
	@JsonProperty
	private final String id;

	/** Human-readable name (for UI). */
	@JsonProperty
	private final String name;

	/** Human-readable description. */
	@JsonProperty
	private final String description;

	/**
	 * Never null after construction; the constructor fails if no type can be determined.
	 */
	@JsonProperty
	private final EOptionParameterType type;

	/** Encoded list of options on which this option depends. */
	@JsonProperty
	private final String[] dependentOptions;

	/**
	 * Whether this option is hidden from the user' but can still be provided via file. If this is false the option is
	 * always visible to the user.
	 */
	@JsonProperty
	private final boolean hidden;

	/** List of enumerator constants (empty for non-enum parameters). */
	@JsonProperty
	private final List<String> enumConstants;

	/** Constructor. */
	public OptionParameterDescriptor(Field field) {
		id = getId(field);
		type = getParameterType(field);
		// A field of an unsupported Java type without an explicit OptionParameterType annotation
		// is rejected here.
		if (type == null) {
			CCSMAssert.fail(
					"Option fields must be String (with optional annotations @DateOption, @PasswordOption, @HashedPasswordOption, @ScheduleOption, @MultilineOption), int, double, boolean, enum, or have @OptionParameterType annotation: "
							+ field);
		}

		CCSMAssert.isTrue(field.isAnnotationPresent(OptionFieldDescription.class),
				"Option fields must be annotated with " + OptionFieldDescription.class.getSimpleName() + ": " + field);
		OptionFieldDescription annotation = field.getAnnotation(OptionFieldDescription.class);
		name = annotation.name();
		description = annotation.description();

		dependentOptions = annotation.dependentOptions();
		boolean fieldHidden = annotation.hidden();
		// A feature toggle other than NONE overrides the annotation's hidden flag entirely: the
		// field is hidden exactly when the toggle is disabled.
		if (annotation.visibilityFeatureToggle() != EFeatureToggle.NONE) {
			fieldHidden = !annotation.visibilityFeatureToggle().isEnabled();
		}

		this.hidden = fieldHidden;

		// Only ENUM parameters list their constants; every other type gets an empty list, never
		// null.
		if (type == EOptionParameterType.ENUM) {
			enumConstants = extractEnumConstants(field);
		} else {
			enumConstants = Collections.emptyList();
		}
	}

	/** Returns the ID for this option field. */
	private static String getId(Field field) {
		CCSMAssert.isTrue(field.isAnnotationPresent(JsonProperty.class),
				"Option fields must be annotated with " + JsonProperty.class.getSimpleName() + ": " + field);
		JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
		String value = jsonProperty.value();
		// An empty JsonProperty value means the Java field name is used as the id, matching the
		// JSON key of the field.
		if (StringUtils.isEmpty(value)) {
			return field.getName();
		}
		return value;
	}

	/** Returns the parameter type for this option field, or null if none can be determined. */
	private static EOptionParameterType getParameterType(Field field) {
		// An explicit OptionParameterType annotation wins over every type-based rule below.
		if (field.isAnnotationPresent(OptionParameterType.class)) {
			return field.getAnnotation(OptionParameterType.class).value();
		}
		Class<?> type = field.getType();
		if (type == boolean.class || type == Boolean.class) {
			return EOptionParameterType.BOOLEAN;
		}
		if (type == int.class || type == Integer.class) {
			return EOptionParameterType.INTEGER;
		}
		if (type == double.class || type == Double.class) {
			return EOptionParameterType.DOUBLE;
		}
		// Order matters for String fields: a field annotated as both date and password is reported
		// as DATE.
		if (type == String.class) {
			if (field.isAnnotationPresent(DateOption.class)) {
				return EOptionParameterType.DATE;
			}
			if (field.isAnnotationPresent(PasswordOption.class)
					|| field.isAnnotationPresent(HashedPasswordOption.class)) {
				return EOptionParameterType.PASSWORD;
			}
			if (field.isAnnotationPresent(ScheduleOption.class)) {
				return EOptionParameterType.SCHEDULE;
			}
			if (field.isAnnotationPresent(MultilineOption.class)) {
				return EOptionParameterType.MULTILINE;
			}
			return EOptionParameterType.STRING;
		}
		if (Enum.class.isAssignableFrom(type)) {
			return EOptionParameterType.ENUM;
		}
		if (type == PairList.class && field.getGenericType() instanceof ParameterizedType pairListType) {
			if (pairListType.getActualTypeArguments()[1] == String.class) {
				return EOptionParameterType.PAIRLIST_STRING_STRING;
			}
			return EOptionParameterType.PAIRLIST_STRING_NUMERIC;
		}

		return null;
	}

	/** Extracts the enum constants for this option field. */
	private static List<String> extractEnumConstants(Field field) {
		// An explicit ENUM annotation on a non-enum field makes getEnumConstants return null here,
		// which fails in the stream.
		Class<?> enumClass = field.getType();
		Object[] constants = enumClass.getEnumConstants();
		// Uses toString, so an enum overriding toString exposes those strings rather than constant
		// names.
		return Arrays.stream(constants).map(Object::toString).toList();
	}

	/** Returns the unique ID for this option parameter within the containing {@link OptionDescriptor}. */
	public String getId() {
		return id;
	}

	/**
	 * Returns the human-readable name for this option parameter. Names and descriptions of a {@link OptionDescriptor}'s
	 * parameters should always consist of a single sentence. The sentence should not be terminated. If multiple
	 * sentences are required, the additional content should be added to the {@link #getDescription()}.
	 */
	public String getName() {
		return name;
	}

	/** Returns the human-readable description for this option parameter. */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the id's of all options on which this option depends. If an option depends on other threshold options
	 * (such as the threshold configuration) the option that configures the thresholds should depend on the threshold
	 * options. When an option is 'the same' it should be disabled, see
	 * {@link OptionFieldDescription#dependentOptions()}.
	 */
	public String[] getDependentOptions() {
		return dependentOptions;
	}

	/** Returns the type of parameter. */
	public EOptionParameterType getType() {
		return type;
	}

	/** Returns the names of the enum constants, if this in an enum type. */
	public List<String> getEnumConstants() {
		return enumConstants;
	}

	/**
	 * Returns whether this option is hidden from the user, but can still be provided via file.
	 */
	public boolean isHidden() {
		return hidden;
	}

}

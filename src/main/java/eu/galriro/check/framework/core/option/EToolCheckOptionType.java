package eu.galriro.check.framework.core.option;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * The types of the options of external tools' checks. Each type names the Java type its values
 * are parsed to.
 */
public enum EToolCheckOptionType {

	/** A single-line text. */
	STRING(String.class),

	/** A text edited on several lines. */
	MULTILINE_STRING(String.class),

	/** A truth value. */
	BOOLEAN(Boolean.class),

	/** A whole number. */
	INTEGER(Integer.class),

	/** A list of texts. */
	STRING_LIST(List.class),

	/** A list of floating point numbers. */
	DOUBLE_LIST(List.class),

	/** A JSON structure. */
	JSON(JsonNode.class);

	/** The Java type the option's values are parsed to. */
	private final Class<?> valueType;

	EToolCheckOptionType(Class<?> valueType) {
		this.valueType = valueType;
	}

	/** Returns the simple name of the Java type the option's values are parsed to, e.g. "Integer". */
	public String getTypeName() {
		return valueType.getSimpleName();
	}

	/**
	 * Returns the first type whose values are instances of the given value's class, e.g.
	 * {@link #STRING_LIST} for a list.
	 *
	 * @throws IllegalArgumentException
	 *             if no type fits the value.
	 */
	public static EToolCheckOptionType fromType(Object value) {
		for (EToolCheckOptionType type : values()) {
			if (type.valueType.isInstance(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No check option type for values of " + value.getClass().getName());
	}
}

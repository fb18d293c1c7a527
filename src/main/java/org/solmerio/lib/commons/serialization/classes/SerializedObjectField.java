package org.solmerio.lib.commons.serialization.classes;

/**
 * Description of a field of an object or array type. Its values are handles of entities in the
 * pool, where 0 stands for <code>null</code>.
 */
public class SerializedObjectField extends SerializedFieldBase {

	/** Type of a {@link String} field in JVM notation. */
	public static final String STRING_TYPE = createJvmNotationFromPlainClassName(String.class.getName());

	/** Type of a {@link java.util.List} field in JVM notation. */
	public static final String LIST_TYPE = createJvmNotationFromPlainClassName(java.util.List.class.getName());

	/** Type of a {@link java.util.Set} field in JVM notation. */
	public static final String SET_TYPE = createJvmNotationFromPlainClassName(java.util.Set.class.getName());

	/** The field type in JVM notation, e.g. {@code Ljava/lang/String;} or {@code [I}. */
	private final String type;

	/**
	 * Constructor.
	 *
	 * @param type
	 *            the field type in JVM notation, e.g. {@code Ljava/lang/String;}.
	 */
	public SerializedObjectField(String name, String type) {
		super(name);
		this.type = type;
	}

	/** Returns the field type in JVM notation. */
	public String getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return type.charAt(0);
	}

	/**
	 * Returns the JVM notation of the given class name, e.g. {@code Ljava/util/UUID;} for
	 * {@code java.util.UUID}.
	 */
	public static String createJvmNotationFromPlainClassName(String className) {
		return "L" + className.replace('.', '/') + ";";
	}
}

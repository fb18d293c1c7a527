package eu.galriro.check.util.clang.misra;

/**
 * The essential type categories of the MISRA C essential type model: sets of standard C types that
 * stand for the same kind of value.
 */
public enum EEssentialTypeCategory {

	/** Truth values ({@code _Bool} and the results of comparisons and logical operators). */
	BOOLEAN("Boolean"),

	/** Characters (plain {@code char} and character constants). */
	CHARACTER("character"),

	/** Signed integers. */
	SIGNED("signed"),

	/** Unsigned integers. */
	UNSIGNED("unsigned"),

	/** Floating point numbers. */
	FLOATING("floating"),

	/** Named enumerations. */
	ENUM("enum");

	/** The name of the category as shown in finding messages. */
	public final String readableName;

	EEssentialTypeCategory(String readableName) {
		this.readableName = readableName;
	}
}

package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Types of initializer data. */
public enum EArrayType {

	/** Char initializers. */
	CHAR,

	/** Float initializers. */
	FLOAT,

	/** Integer initializers. */
	INTEGER,

	/** Struct initializers. */
	STRUCT,

	/** Unknown initializer types. */
	UNKNOWN;

	/** Gets the initializer type of the tokens passed in. */
	public static EArrayType getType(List<IToken> tokens) {
		Set<EArrayType> types = tokens.stream().map(IToken::getText).map(EArrayType::toType)
				.collect(Collectors.toSet());

		// When several types occur among the tokens, the precedence is STRUCT, then CHAR, FLOAT,
		// INTEGER. For example, "unsigned", "char" gives CHAR. An empty list gives UNKNOWN.
		if (types.contains(STRUCT)) {
			return STRUCT;
		}
		if (types.contains(CHAR)) {
			return CHAR;
		}
		if (types.contains(FLOAT)) {
			return FLOAT;
		}
		if (types.contains(INTEGER)) {
			return INTEGER;
		}

		return UNKNOWN;
	}

	/**
	 * This is an approximation: the type is derived from the token text by
	 * matching primitive C language types and some common typedefs.
	 */
	private static EArrayType toType(String text) {
		// Lowercasing makes "INT" or "UINT16_T" match as well.
		text = text.toLowerCase();
		if (isPrimitiveOrCommonTypedef(text, "char")) {
			return CHAR;
		}
		if (isPrimitiveOrCommonTypedef(text, "float") || isPrimitiveOrCommonTypedef(text, "double")) {
			return FLOAT;
		}
		if (isPrimitiveOrCommonTypedef(text, "int") || isPrimitiveOrCommonTypedef(text, "short")
				|| isPrimitiveOrCommonTypedef(text, "long")) {
			return INTEGER;
		}
		if (isPrimitiveOrCommonTypedef(text, "struct")) {
			return STRUCT;
		}
		return UNKNOWN;
	}

	private static boolean isPrimitiveOrCommonTypedef(String text, String primitive) {
		// This matches the exact name, or any text ending in the name plus one or two digits and
		// "_t". For example, "uint16_t" gives true for "int", and so does "myint8_t".
		return (text.equals(primitive) || text.matches(".*" + primitive + "\\d\\d?_t"));
	}
}

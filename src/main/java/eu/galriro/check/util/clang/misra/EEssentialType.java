package eu.galriro.check.util.clang.misra;

import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXToken;
import eu.galriro.clang.CXType;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The essential types of the MISRA C essential type model. Each belongs to a category
 * ({@link EEssentialTypeCategory}); within signed, unsigned and floating types, a type with higher
 * rank is wider. Integer constants have the essential type of their standard type here (not the
 * smallest type that can represent their value).
 */
public enum EEssentialType {

	/** Essentially Boolean. */
	BOOLEAN(EEssentialTypeCategory.BOOLEAN, 0),

	/** Essentially character (plain {@code char}). */
	CHARACTER(EEssentialTypeCategory.CHARACTER, 0),

	/** {@code signed char}. */
	SIGNED_CHAR(EEssentialTypeCategory.SIGNED, 1),

	/** {@code short}. */
	SIGNED_SHORT(EEssentialTypeCategory.SIGNED, 2),

	/** {@code int}. */
	SIGNED_INT(EEssentialTypeCategory.SIGNED, 3),

	/** {@code long}. */
	SIGNED_LONG(EEssentialTypeCategory.SIGNED, 4),

	/** {@code long long}. */
	SIGNED_LONG_LONG(EEssentialTypeCategory.SIGNED, 5),

	/** {@code unsigned char}. */
	UNSIGNED_CHAR(EEssentialTypeCategory.UNSIGNED, 1),

	/** {@code unsigned short}. */
	UNSIGNED_SHORT(EEssentialTypeCategory.UNSIGNED, 2),

	/** {@code unsigned int}. */
	UNSIGNED_INT(EEssentialTypeCategory.UNSIGNED, 3),

	/** {@code unsigned long}. */
	UNSIGNED_LONG(EEssentialTypeCategory.UNSIGNED, 4),

	/** {@code unsigned long long}. */
	UNSIGNED_LONG_LONG(EEssentialTypeCategory.UNSIGNED, 5),

	/** {@code float}. */
	FLOAT(EEssentialTypeCategory.FLOATING, 1),

	/** {@code double}. */
	DOUBLE(EEssentialTypeCategory.FLOATING, 2),

	/** {@code long double}. */
	LONG_DOUBLE(EEssentialTypeCategory.FLOATING, 3),

	/** A named enumeration type. */
	ENUM(EEssentialTypeCategory.ENUM, 0);

	/** The essential types of the standard types, by kind of the (resolved) clang type. */
	private static final Map<CXTypeKind, EEssentialType> TYPE_KIND_TO_ESSENTIAL_TYPE = Map.ofEntries(
			Map.entry(CXTypeKind.CXType_Bool, BOOLEAN), Map.entry(CXTypeKind.CXType_Char_S, CHARACTER),
			Map.entry(CXTypeKind.CXType_Char_U, CHARACTER), Map.entry(CXTypeKind.CXType_SChar, SIGNED_CHAR),
			Map.entry(CXTypeKind.CXType_Short, SIGNED_SHORT), Map.entry(CXTypeKind.CXType_Int, SIGNED_INT),
			Map.entry(CXTypeKind.CXType_Long, SIGNED_LONG), Map.entry(CXTypeKind.CXType_LongLong, SIGNED_LONG_LONG),
			Map.entry(CXTypeKind.CXType_UChar, UNSIGNED_CHAR), Map.entry(CXTypeKind.CXType_UShort, UNSIGNED_SHORT),
			Map.entry(CXTypeKind.CXType_UInt, UNSIGNED_INT), Map.entry(CXTypeKind.CXType_ULong, UNSIGNED_LONG),
			Map.entry(CXTypeKind.CXType_ULongLong, UNSIGNED_LONG_LONG), Map.entry(CXTypeKind.CXType_Float, FLOAT),
			Map.entry(CXTypeKind.CXType_Double, DOUBLE), Map.entry(CXTypeKind.CXType_LongDouble, LONG_DOUBLE),
			Map.entry(CXTypeKind.CXType_Enum, ENUM));

	/** Operators whose result is essentially Boolean. */
	private static final Set<String> BOOLEAN_OPERATORS = Set.of("==", "!=", "<", ">", "<=", ">=", "&&", "||", "!");

	/** Operators whose result has the essential type of their first operand. */
	private static final Set<String> FIRST_OPERAND_OPERATORS = Set.of("=", "+=", "-=", "*=", "/=", "%=", "&=", "|=",
			"^=", "<<=", ">>=", "<<", ">>");

	/** Unary operators whose result has the essential type of their operand. */
	private static final Set<String> OPERAND_UNARY_OPERATORS = Set.of("+", "-", "~");

	/** Binary operators whose result follows the usual arithmetic conversions on essential types. */
	private static final Set<String> ARITHMETIC_OPERATORS = Set.of("+", "-", "*", "/", "%", "&", "|", "^");

	private final EEssentialTypeCategory category;

	/** Orders the types of one category by width. */
	private final int rank;

	EEssentialType(EEssentialTypeCategory category, int rank) {
		this.category = category;
		this.rank = rank;
	}

	/** Returns the essential type category of the type. */
	public EEssentialTypeCategory getCategory() {
		return category;
	}

	/** Returns whether this type is of the same category as the other and wider than it. */
	public boolean isWiderThan(EEssentialType other) {
		return category == other.category && rank > other.rank;
	}

	/**
	 * Returns the essential type of a standard type whose typedefs are resolved (see
	 * {@link ClangUtils#resolveTypedefs(CXType)}), or an empty optional for types outside the model
	 * (pointers, structures, ...).
	 */
	public static Optional<EEssentialType> fromClangResolvedType(CXType type) {
		return Optional.ofNullable(TYPE_KIND_TO_ESSENTIAL_TYPE.get(type.getKind()));
	}

	/**
	 * Returns the essential type of the expression of the cursor, or an empty optional if it is
	 * outside the model. Implicit conversions and parentheses are looked through; comparisons and
	 * logical operators are essentially Boolean; character constants are essentially character;
	 * constants of anonymous enumerations are essentially signed; arithmetic on two signed or two
	 * unsigned operands has the wider of their essential types, and adding (or subtracting) a signed
	 * or unsigned value to (from) a character gives a character.
	 */
	public static Optional<EEssentialType> getEssentialTypeOfCursor(CXCursor cursor) {
		CXCursorKind kind = Clang.clang_getCursorKind(cursor);
		List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
		if ((kind == CXCursorKind.CXCursor_ParenExpr || kind == CXCursorKind.CXCursor_UnexposedExpr)
				&& children.size() == 1) {
			return getEssentialTypeOfCursor(children.get(0));
		}
		if (kind == CXCursorKind.CXCursor_CharacterLiteral) {
			return Optional.of(CHARACTER);
		}
		if (kind == CXCursorKind.CXCursor_DeclRefExpr) {
			CXCursor declaration = Clang.clang_getCursorReferenced(cursor);
			if (Clang.clang_getCursorKind(declaration) == CXCursorKind.CXCursor_EnumConstantDecl) {
				boolean anonymous = Clang.clang_Cursor_isAnonymous(Clang.clang_getCursorSemanticParent(declaration)) != 0;
				return Optional.of(anonymous ? SIGNED_INT : ENUM);
			}
		}
		if (kind == CXCursorKind.CXCursor_UnaryOperator && children.size() == 1) {
			String operator = getUnaryOperator(cursor);
			if (BOOLEAN_OPERATORS.contains(operator)) {
				return Optional.of(BOOLEAN);
			}
			if (OPERAND_UNARY_OPERATORS.contains(operator)) {
				return getEssentialTypeOfCursor(children.get(0));
			}
		}
		if (ClangUtils.isBinaryOperatorOrCompoundAssignment(cursor) && children.size() == 2) {
			Optional<EEssentialType> binaryType = getEssentialTypeOfBinaryOperator(
					Clang.clang_getCString(Clang.clang_getCursorSpelling(cursor)), children.get(0), children.get(1));
			if (binaryType.isPresent()) {
				return binaryType;
			}
		}
		if (kind == CXCursorKind.CXCursor_ConditionalOperator && children.size() == 3) {
			Optional<EEssentialType> conditionalType = getWiderOfSameSignedness(
					getEssentialTypeOfCursor(children.get(1)), getEssentialTypeOfCursor(children.get(2)));
			if (conditionalType.isPresent()) {
				return conditionalType;
			}
		}
		return fromClangResolvedType(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(cursor)));
	}

	/** Returns the spelling of the operator token at the location of a (prefix) unary operator. */
	private static String getUnaryOperator(CXCursor cursor) {
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit = Clang.clang_Cursor_getTranslationUnit(cursor);
		CXToken token = Clang.clang_getToken(translationUnit, Clang.clang_getCursorLocation(cursor));
		if (token == null) {
			return "";
		}
		return Clang.clang_getCString(Clang.clang_getTokenSpelling(translationUnit, token));
	}

	/**
	 * Returns the essential type of a binary operator from the essential types of its operands, or an
	 * empty optional if it is the one of the standard type of the expression.
	 */
	private static Optional<EEssentialType> getEssentialTypeOfBinaryOperator(String operator, CXCursor left,
			CXCursor right) {
		if (BOOLEAN_OPERATORS.contains(operator)) {
			return Optional.of(BOOLEAN);
		}
		if (FIRST_OPERAND_OPERATORS.contains(operator)) {
			return getEssentialTypeOfCursor(left);
		}
		if (",".equals(operator)) {
			return getEssentialTypeOfCursor(right);
		}
		if (!ARITHMETIC_OPERATORS.contains(operator)) {
			return Optional.empty();
		}
		Optional<EEssentialType> leftType = getEssentialTypeOfCursor(left);
		Optional<EEssentialType> rightType = getEssentialTypeOfCursor(right);
		if (leftType.isEmpty() || rightType.isEmpty()) {
			return Optional.empty();
		}
		boolean additive = "+".equals(operator) || "-".equals(operator);
		if (additive && leftType.get() == CHARACTER && isSignedOrUnsigned(rightType.get())) {
			return leftType;
		}
		if ("+".equals(operator) && rightType.get() == CHARACTER && isSignedOrUnsigned(leftType.get())) {
			return rightType;
		}
		return getWiderOfSameSignedness(leftType, rightType);
	}

	/** Returns the wider of the types if both are signed or both are unsigned, else an empty optional. */
	private static Optional<EEssentialType> getWiderOfSameSignedness(Optional<EEssentialType> first,
			Optional<EEssentialType> second) {
		if (first.isEmpty() || second.isEmpty() || !isSignedOrUnsigned(first.get())
				|| first.get().category != second.get().category) {
			return Optional.empty();
		}
		if (second.get().isWiderThan(first.get())) {
			return second;
		}
		return first;
	}

	/** Returns whether the type is essentially signed or unsigned. */
	private static boolean isSignedOrUnsigned(EEssentialType type) {
		return type.category == EEssentialTypeCategory.SIGNED || type.category == EEssentialTypeCategory.UNSIGNED;
	}
}

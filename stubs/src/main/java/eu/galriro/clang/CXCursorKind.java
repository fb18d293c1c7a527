// Stand-in for the libclang Java binding, handing on to org.bytedeco.llvm (JavaCPP presets for LLVM).
package eu.galriro.clang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.llvm.global.clang;

/**
 * The kind of a cursor, as a type-safe enumeration: there is one instance per libclang value, so
 * kinds compare with {@code ==}. Only the kinds the code names are constants here; other values get
 * an instance named after their number.
 */
public final class CXCursorKind {

	/** All instances by libclang value. */
	private static final Map<Integer, CXCursorKind> KINDS = new ConcurrentHashMap<>();

	/** An enumerator constant. */
	public static final CXCursorKind CXCursor_EnumConstantDecl = constant("CXCursor_EnumConstantDecl",
			clang.CXCursor_EnumConstantDecl);

	/** An expression whose kind libclang does not expose, such as an implicit cast. */
	public static final CXCursorKind CXCursor_UnexposedExpr = constant("CXCursor_UnexposedExpr",
			clang.CXCursor_UnexposedExpr);

	/** The first expression kind, the same value as {@link #CXCursor_UnexposedExpr}. */
	public static final CXCursorKind CXCursor_FirstExpr = CXCursor_UnexposedExpr;

	/** A reference to a declaration, e.g. a variable or function name in an expression. */
	public static final CXCursorKind CXCursor_DeclRefExpr = constant("CXCursor_DeclRefExpr",
			clang.CXCursor_DeclRefExpr);

	/** A function call. */
	public static final CXCursorKind CXCursor_CallExpr = constant("CXCursor_CallExpr", clang.CXCursor_CallExpr);

	/** A character literal. */
	public static final CXCursorKind CXCursor_CharacterLiteral = constant("CXCursor_CharacterLiteral",
			clang.CXCursor_CharacterLiteral);

	/** A parenthesized expression. */
	public static final CXCursorKind CXCursor_ParenExpr = constant("CXCursor_ParenExpr",
			clang.CXCursor_ParenExpr);

	/** A unary operator expression. */
	public static final CXCursorKind CXCursor_UnaryOperator = constant("CXCursor_UnaryOperator",
			clang.CXCursor_UnaryOperator);

	/** A binary operator expression (including simple assignment). */
	public static final CXCursorKind CXCursor_BinaryOperator = constant("CXCursor_BinaryOperator",
			clang.CXCursor_BinaryOperator);

	/** A compound assignment such as {@code +=}. */
	public static final CXCursorKind CXCursor_CompoundAssignOperator = constant(
			"CXCursor_CompoundAssignOperator", clang.CXCursor_CompoundAssignOperator);

	/** The conditional operator {@code ?:}. */
	public static final CXCursorKind CXCursor_ConditionalOperator = constant("CXCursor_ConditionalOperator",
			clang.CXCursor_ConditionalOperator);

	private final String swigName;
	private final int swigValue;

	private CXCursorKind(String swigName, int swigValue) {
		this.swigName = swigName;
		this.swigValue = swigValue;
	}

	/** Creates a named constant and registers it for its value. */
	private static CXCursorKind constant(String swigName, int swigValue) {
		CXCursorKind kind = new CXCursorKind(swigName, swigValue);
		KINDS.put(swigValue, kind);
		return kind;
	}

	/** Returns the libclang value. */
	public int swigValue() {
		return swigValue;
	}

	/** Returns the kind with the given libclang value. */
	public static CXCursorKind swigToEnum(int swigValue) {
		return KINDS.computeIfAbsent(swigValue, value -> new CXCursorKind("CXCursorKind_" + value, value));
	}

	@Override
	public String toString() {
		return swigName;
	}
}

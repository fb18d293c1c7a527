package eu.galriro.check.util.clang;

import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;
import java.util.Optional;

/**
 * A binary operator expression (or compound assignment) of the clang AST with its operator and the
 * essential types of its two operands.
 */
public class BinaryOperatorExpression {

	/** The cursor of the whole expression. */
	public final CXCursor binaryExpressionCursor;

	/** The operator, e.g. {@code +} or {@code +=}. */
	public final String operator;

	/** The essential type of the left-hand operand. */
	public final EEssentialType leftHandOperandEssentialType;

	/** The essential type of the right-hand operand. */
	public final EEssentialType rightHandOperandEssentialType;

	private BinaryOperatorExpression(CXCursor binaryExpressionCursor, String operator,
			EEssentialType leftHandOperandEssentialType, EEssentialType rightHandOperandEssentialType) {
		this.binaryExpressionCursor = binaryExpressionCursor;
		this.operator = operator;
		this.leftHandOperandEssentialType = leftHandOperandEssentialType;
		this.rightHandOperandEssentialType = rightHandOperandEssentialType;
	}

	/**
	 * Creates the expression of a binary operator or compound assignment cursor of the given
	 * translation unit, whose text is the given file text. Returns an empty optional if the operator
	 * cannot be read from the text (see {@link ClangUtils#getOperatorText(CXCursor, String)}) or an
	 * operand has no essential type.
	 */
	public static Optional<BinaryOperatorExpression> createFromCursor(CXCursor cursor, String fileText,
			SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		Optional<String> operator = ClangUtils.getOperatorText(cursor, fileText);
		List<CXCursor> operands = ClangUtils.getDirectChildren(cursor);
		if (operator.isEmpty() || operands.size() != 2) {
			return Optional.empty();
		}
		Optional<EEssentialType> leftType = EEssentialType.getEssentialTypeOfCursor(operands.get(0));
		Optional<EEssentialType> rightType = EEssentialType.getEssentialTypeOfCursor(operands.get(1));
		if (leftType.isEmpty() || rightType.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new BinaryOperatorExpression(cursor, operator.get(), leftType.get(), rightType.get()));
	}
}

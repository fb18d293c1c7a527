package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for checks reporting the comparison of an object with itself, such as {@code a == a}
 * or {@code a.equals(a)}. Subclasses find the comparisons in the tokens; the operand before a
 * comparison is its first operand, and {@link #getSecondOperandIndex(int)} gives the second one.
 * Both operands must be the same single identifier (or {@code this}/{@code self}), not part of a
 * longer member access, call or index expression.
 */
public abstract class AvoidObjectComparisonWithSelfCheckBase extends CheckImplementationBase {

	/** Token types that can form a single-token operand. */
	private static final Set<ETokenType> OPERAND_TYPES = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.THIS,
			ETokenType.SELF);

	/** Token types that continue an operand to a longer expression. */
	private static final Set<ETokenType> EXPRESSION_CONTINUATION_TYPES = EnumSet.of(ETokenType.DOT, ETokenType.ARROW,
			ETokenType.POINTERTO, ETokenType.SCOPE, ETokenType.LPAREN, ETokenType.LBRACK);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()))) {
			List<IToken> tokens = entity.ownStartTokens();
			for (int index : getIndicesOfComparisonExpression(tokens)) {
				int secondOperandIndex = getSecondOperandIndex(index);
				if (isComparisonWithSelf(tokens, index - 1, secondOperandIndex)
						&& !isRuleException(tokens.get(index - 1))) {
					buildFinding("Object `" + tokens.get(index - 1).getText() + "` is compared with itself",
							buildLocation().betweenTokens(tokens.get(index - 1), tokens.get(secondOperandIndex)))
							.createAndStore();
				}
			}
		}
	}

	/** Returns whether the tokens at the given indices are the same simple operand. */
	private static boolean isComparisonWithSelf(List<IToken> tokens, int firstOperandIndex, int secondOperandIndex) {
		if (firstOperandIndex < 0 || secondOperandIndex >= tokens.size()) {
			return false;
		}
		IToken first = tokens.get(firstOperandIndex);
		IToken second = tokens.get(secondOperandIndex);
		if (!OPERAND_TYPES.contains(first.getType()) || first.getType() != second.getType()
				|| !first.getText().equals(second.getText())) {
			return false;
		}
		boolean firstContinuesExpression = firstOperandIndex > 0 && EXPRESSION_CONTINUATION_TYPES
				.contains(tokens.get(firstOperandIndex - 1).getType());
		boolean secondContinuesExpression = secondOperandIndex + 1 < tokens.size() && EXPRESSION_CONTINUATION_TYPES
				.contains(tokens.get(secondOperandIndex + 1).getType());
		return !firstContinuesExpression && !secondContinuesExpression;
	}

	/**
	 * Returns the indices of the comparisons in the given tokens; the token before each index is
	 * the first operand of the comparison.
	 */
	protected abstract List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens);

	/** Returns the index of the second operand of the comparison at the given index. */
	protected abstract int getSecondOperandIndex(int index);

	/**
	 * Returns whether the comparison of the given operand with itself is allowed. By default no
	 * comparison is.
	 */
	protected boolean isRuleException(IToken operand) {
		return false;
	}
}

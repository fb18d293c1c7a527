/*
 * Supplies Python rules to ConditionEvaluatorBase: and/or use the ANDAND and OROR tokens, and the
 * identity and membership operators join the relational set with their negations registered.
 * castToBoolean folds a single literal by Python truthiness into a constant node. It does the same
 * for a multi-token expression shaped as an empty tuple or as an empty or non-empty bracket or
 * brace collection. The shared OPERATOR_INFORMATION allows () as an empty collection, and its
 * preprocessTokens merges the two-token forms is not and not in into single tokens.
 */
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Subclass of {@link IConditionEvaluator}. Provides language specific
 * information and functionality for Python.
 */
public class PythonConditionEvaluator extends ConditionEvaluatorBase {

	/**
	 * Each identity and membership operator is paired with its opposite in both directions, so
	 * negating is gives is not, and negating not in gives in.
	 */
	public PythonConditionEvaluator() {
		negationsForRelational.put(IS, IS_NOT);
		negationsForRelational.put(IS_NOT, IS);
		negationsForRelational.put(IN, NOT_IN);
		negationsForRelational.put(NOT_IN, IN);
	}

	@Override
	protected ETokenType getAndOperator() {
		return ANDAND;
	}

	@Override
	protected ETokenType getOrOperator() {
		return OROR;
	}

	@Override
	protected ETokenType getClosingBracketType() {
		return RPAREN;
	}

	@Override
	protected ETokenType getOpeningBracketType() {
		return LPAREN;
	}

	@Override
	protected boolean isEqualOperator(ETokenType operator) {
		// Identity counts as equality here: IS sits with ==, and IS_NOT sits with != in
		// isNotEqualOperator.
		return operator == EQEQ || operator == IS;
	}

	@Override
	protected boolean isNotEqualOperator(ETokenType operator) {
		return operator == NOTEQ || operator == IS_NOT;
	}

	@Override
	public Set<ETokenType> getBooleanOperators() {
		// Unlike the JavaScript set, this one includes IN and NOT_IN. Set.of throws on a
		// duplicate, so the inherited negation operator must not be among these tokens.
		return Set.of(getNegationOperator(), getAndOperator(), getOrOperator(), EQEQ, IS, NOTEQ, IS_NOT,
				LT, LTEQ, GT, GTEQ, IN, NOT_IN);
	}

	@Override
	public IConditionTreeNode castToBoolean(IConditionTreeNode originalNode, ExpressionTreeNode expression) {
		// Exactly one token takes the literal path. Anything else takes the collection path,
		// including an empty expression, where rightIndex becomes -1 and the result is false.
		if (expression.getExpression().size() == 1) {
			return castLiteralToBoolean(originalNode, expression);
		} else {
			return castCollectionToBoolean(originalNode, expression);
		}
	}

	private static IConditionTreeNode castLiteralToBoolean(IConditionTreeNode originalNode,
			ExpressionTreeNode expression) {
		// No isLiteral check is made first, so a single non-literal token reaches the default
		// branch, fails the LITERAL class test and yields originalNode.
		IToken literalToken = expression.getExpression().get(0);
		ETokenType tokenType = literalToken.getType();
		switch (tokenType) {
		case INTEGER_LITERAL, FLOATING_POINT_LITERAL -> {
			// The match is on the whole text: 0, -0, 0.0 and -0.0 give false, while 1 or 0.5 give
			// true.
			if (literalToken.getText().matches(ZERO_REPRESENTATION)) {
				return new ConditionTreeNodeFalse();
			}
			return new ConditionTreeNodeTrue();
		}
		case STRING_LITERAL -> {
			if (literalToken.getText().isEmpty()) {
				return new ConditionTreeNodeFalse();
			}
			return new ConditionTreeNodeTrue();
		}
		default -> {
			if (tokenType.getTokenClass() == ETokenClass.LITERAL) {
				return new ConditionTreeNodeTrue();
			}
		}
		}

		return originalNode;
	}

	private static IConditionTreeNode castCollectionToBoolean(IConditionTreeNode originalNode,
			ExpressionTreeNode expression) {
		List<IToken> tokens = expression.getExpression();
		int leftIndex = 0;
		int rightIndex = tokens.size() - 1;

		// Strips only parentheses that wrap the whole remaining range. For ( a ) + ( b ), the
		// first ( closes at index 2, not 6, so nothing is stripped and originalNode is returned.
		while (leftIndex < rightIndex
				&& tokens.get(leftIndex).getType() == LPAREN
				&& TokenStreamUtils.findMatchingClosingToken(tokens, leftIndex, LPAREN, RPAREN) == rightIndex) {
			leftIndex++;
			rightIndex--;
		}

		// nothing left within the parentheses or empty tuple -> false
		if ((leftIndex >= rightIndex) || (tokens.size() == 2 && tokens.get(0).getType() == LPAREN
				&& tokens.get(1).getType() == RPAREN)) {
			return new ConditionTreeNodeFalse();

		} else if ((tokens.get(leftIndex).getType() == LBRACK && tokens.get(rightIndex).getType() == RBRACK)
				|| (tokens.get(leftIndex).getType() == LBRACE && tokens.get(rightIndex).getType() == RBRACE)) {
			if (leftIndex + 1 == rightIndex) {
				return new ConditionTreeNodeFalse();
			}
			return new ConditionTreeNodeTrue();
		}

		// Other shapes keep originalNode; for example, ( a , b ) is stripped to a , b, which is
		// neither brackets nor braces.
		return originalNode;
	}

	/** Zero expression as integer or float with any sign is considered false */
	private static final String ZERO_REPRESENTATION = "-?(0|0.0)";

	@Override
	public boolean supportsImplicitBooleanCast() {
		return true;
	}

	@Override
	public IOperatorInformation getOperatorInformation() {
		// The same static instance is returned on every call. Its table starts at OROR, with no
		// comma or assignment levels, and places NOT between ANDAND and OR.
		return OPERATOR_INFORMATION;
	}

	/** Precedences of used operators in Python */
	private static final IOperatorInformation OPERATOR_INFORMATION = new PythonOperatorInformation(List.of(
			Set.of(OROR),
			Set.of(ANDAND),
			Set.of(NOT),
			Set.of(OR),
			Set.of(ETokenType.XOR),
			Set.of(AND),
			Set.of(IS, IS_NOT, IN, NOT_IN),
			Set.of(EQEQ, NOTEQ),
			Set.of(LT, LTEQ, GT, GTEQ),
			Set.of(LSHIFT, RSHIFT),
			Set.of(PLUS, MINUS),
			Set.of(MULT, DIV, FLOOR_DIV, MOD),
			Set.of(BIT_NOT),
			Set.of(POWER)));

	/**
	 * Implementation of {@link IOperatorInformation} with {@link IOperatorInformation#getAllowedEmptyCollections()}
	 * and {@link IOperatorInformation#preprocessTokens(List)} overridden
	 */
	private record PythonOperatorInformation(List<Set<ETokenType>> operatorsByPrecedence)
			implements IOperatorInformation {

		@Override
		public Set<List<ETokenType>> getAllowedEmptyCollections() {
			// Only an empty pair of parentheses counts as an allowed empty collection.
			return Set.of(List.of(LPAREN, RPAREN));
		}

		@Override
		public List<IToken> preprocessTokens(List<IToken> tokens) {
			
			// A one-token list is copied unchanged, and every path returns a new ArrayList, so the
			// caller can change the result without touching the input.
			if (tokens.size() == 1) {
				return new ArrayList<>(tokens);
			}

			List<IToken> newTokens = new ArrayList<>();
			for (int position = 0; position < tokens.size(); position++) {
				// The position < size - 1 guard keeps the lookahead from reading past the last
				// token.
				if ((tokens.get(position).getType() == IS) && position < tokens.size() - 1
						&& (tokens.get(position + 1).getType() == NOT)) {
					// The merged token reuses the IS token's offset, line number and origin id,
					// with the text is not.
					newTokens.add(tokens.get(position).newToken(IS_NOT, tokens.get(position).getOffset(),
							tokens.get(position).getLineNumber(), "is not", tokens.get(position).getOriginId()));
					// Skips the NOT already consumed. Because merging runs left to right, IS NOT
					// IN becomes IS_NOT followed by IN, not IS followed by NOT_IN.
					position++;

				} else if ((tokens.get(position).getType() == NOT) && position < tokens.size() - 1
						&& (tokens.get(position + 1).getType() == IN)) {
					newTokens.add(tokens.get(position).newToken(NOT_IN, tokens.get(position).getOffset(),
							tokens.get(position).getLineNumber(), "not in", tokens.get(position).getOriginId()));
					position++;

				} else {
					newTokens.add(tokens.get(position));
				}
			}

			// Example: a IS NOT b becomes a IS_NOT b, one token shorter than the input.
			return newTokens;
		}

	}
}

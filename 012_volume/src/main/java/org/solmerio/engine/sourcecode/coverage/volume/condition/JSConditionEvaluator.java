/*
 * Supplies JavaScript rules to ConditionEvaluatorBase: the && and || tokens, parentheses as
 * grouping brackets, loose and strict equality treated alike, and its own precedence table. The
 * constructor adds the strict operator pair to the inherited negationsForRelational map before any
 * evaluation can use it. castToBoolean folds a lone literal into a constant true or false node
 * following JavaScript truthiness, and returns every other expression unchanged.
 */
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

/**
 * Subclass of {@link IConditionEvaluator}. Provides language specific
 * information and functionality for JavaScript.
 */
public class JSConditionEvaluator extends ConditionEvaluatorBase {

	/* package */ JSConditionEvaluator() {
		// Runs during construction, so the strict operators can be negated from the first call
		// onward.
		addNegationsForRelational();
	}

	@Override
	protected ETokenType getAndOperator() {
		return ANDAND;
	}

	@Override
	protected ETokenType getOrOperator() {
		return OROR;
	}

	private void addNegationsForRelational() {
		// Both directions are added, so negating === gives !== and negating !== gives ===.
		negationsForRelational.put(EQEQEQ, NOTEQEQ);
		negationsForRelational.put(NOTEQEQ, EQEQEQ);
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
		// Loose == and strict === both count as equality, and the same holds for != and !== below.
		return operator == EQEQ || operator == EQEQEQ;
	}

	@Override
	protected boolean isNotEqualOperator(ETokenType operator) {
		return operator == NOTEQ || operator == NOTEQEQ;
	}

	@Override
	public Set<ETokenType> getBooleanOperators() {
		// A new set is built on each call. Set.of rejects duplicate elements, so the inherited
		// negation operator must differ from every other listed token.
		return Set.of(getNegationOperator(), getAndOperator(), getOrOperator(), EQEQ, EQEQEQ, NOTEQ,
				NOTEQEQ, LT, LTEQ, GT, GTEQ);
	}

	@Override
	public IConditionTreeNode castToBoolean(IConditionTreeNode originalNode, ExpressionTreeNode expression) {
		// Only a literal made of exactly one token is folded; any longer or non-literal expression
		// reaches the final return of originalNode.
		if (expression.isLiteral() && expression.getExpression().size() == 1) {
			IToken literalToken = expression.getExpression().get(0);
			ETokenType tokenType = literalToken.getType();
			switch (tokenType) {
			case NULL, NULL_LITERAL -> {
				return new ConditionTreeNodeFalse();
			}
			case INTEGER_LITERAL, FLOATING_POINT_LITERAL -> {
				// String.matches needs the whole text to match, so -0 and 0.0 give false, while 10
				// or 0.5 give true.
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
				// Any other literal class counts as true; non-literal types fall out of the switch
				// to originalNode.
				if (tokenType.getTokenClass() == ETokenClass.LITERAL) {
					return new ConditionTreeNodeTrue();
				}
			}
			}
		}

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
		// A new record is built on each call from this class's table. That table has no comma
		// level, unlike the factory's JavaScript table, so the assignment operators sit at index
		// 0.
		return new IOperatorInformationFactory.SimpleOperatorInformation(JAVASCRIPT_OPERATORS);
	}

	/** Precedences of used operators in JavaScript */
	private static final List<Set<ETokenType>> JAVASCRIPT_OPERATORS = List
			.of(Set.of(EQ, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, MODEQ, LSHIFTEQ, RSHIFTEQ, ANDEQ, XOREQ, OREQ), Set.of(),
					Set.of(OROR), Set.of(ANDAND), Set.of(OR), Set.of(ETokenType.XOR), Set.of(AND),
					Set.of(EQEQ, EQEQEQ, NOTEQ, NOTEQEQ), Set.of(LT, LTEQ, GT, GTEQ), Set.of(LSHIFT, RSHIFT, URSHIFT),
					Set.of(PLUS, MINUS), Set.of(MULT, DIV, MOD), Set.of(NOT, COMP, PLUS, MINUS));
}

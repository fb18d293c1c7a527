package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The base class of the sub condition parsers (for different languages), which split a condition into its
 * atomic sub conditions, i.e. the operands of its logical operators. E.g. the sub conditions of
 * <code>a &amp;&amp; (b || !c)</code> are <code>a</code>, <code>b</code> and <code>c</code>.
 */
public abstract class SubConditionParserBase {

	/**
	 * Splits the condition at the given operator where it is not nested in the given brackets. Returns a list
	 * that holds only the given condition if it does not contain the operator on its top level.
	 */
	public static List<Condition> splitCondition(Condition condition, ETokenType operator, ETokenType openingBracket,
			ETokenType closingBracket) {
		List<IToken> tokens = condition.getTokens();
		List<Integer> operatorIndices = TokenStreamUtils.getTopLevelTokenTypeIndices(tokens, Set.of(operator),
				List.of(openingBracket), List.of(closingBracket));
		if (operatorIndices.isEmpty()) {
			return List.of(condition);
		}

		List<Condition> parts = new ArrayList<>();
		int start = 0;
		for (int operatorIndex : operatorIndices) {
			parts.add(new Condition(tokens.subList(start, operatorIndex)));
			start = operatorIndex + 1;
		}
		parts.add(new Condition(tokens.subList(start, tokens.size())));
		return parts;
	}

	/**
	 * Returns the atomic sub conditions of the condition in the order of their occurrence. The condition is
	 * split at its or-operators, then at its and-operators; parentheses around a part and negations of a part
	 * are removed, and the result is split again. A condition without logical operators (including an empty
	 * one) is its only sub condition.
	 */
	public List<Condition> getSubConditions(Condition condition) {
		List<Condition> subConditions = new ArrayList<>();
		addSubConditions(condition, subConditions);
		return subConditions;
	}

	/** Adds the atomic sub conditions of the given condition to the list. */
	private void addSubConditions(Condition condition, List<Condition> subConditions) {
		for (ETokenType operator : List.of(getOrOperator(), getAndOperator())) {
			List<Condition> parts = splitCondition(condition, operator, getOpeningBracketType(),
					getClosingBracketType());
			if (parts.size() > 1) {
				for (Condition part : parts) {
					addSubConditions(part, subConditions);
				}
				return;
			}
		}

		List<IToken> tokens = condition.getTokens();
		if (!tokens.isEmpty() && tokens.getFirst().getType() == getNegationOperator()) {
			addSubConditions(new Condition(tokens.subList(1, tokens.size())), subConditions);
		} else if (!tokens.isEmpty() && tokens.getFirst().getType() == getOpeningBracketType()
				&& TokenStreamUtils.findMatchingClosingToken(tokens, 1, getOpeningBracketType(),
						getClosingBracketType()) == tokens.size() - 1) {
			addSubConditions(new Condition(tokens.subList(1, tokens.size() - 1)), subConditions);
		} else {
			subConditions.add(condition);
		}
	}

	/** The token type of the logical and-operator. */
	protected abstract ETokenType getAndOperator();

	/** The token type of the logical or-operator. */
	protected abstract ETokenType getOrOperator();

	/** The token type of the logical negation. */
	protected abstract ETokenType getNegationOperator();

	/** The token type of the bracket that opens a nested expression. */
	protected abstract ETokenType getOpeningBracketType();

	/** The token type of the bracket that closes a nested expression. */
	protected abstract ETokenType getClosingBracketType();
}

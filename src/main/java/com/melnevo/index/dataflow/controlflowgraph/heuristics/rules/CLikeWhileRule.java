/*
 * Adapts the generic while rule to C-like syntax: the node holds the tokens up to the parenthesis
 * closing the condition, and the loop counts as infinite when that condition is judged always
 * true.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** The while rule of C-like languages: "while (...)", infinite for conditions like "true". */
public class CLikeWhileRule extends WhileRuleBase {

	@Override
	protected boolean isInfiniteLoop(List<IToken> fullTokens) {
		// Only the tokens between the parentheses, matched with nesting, are checked, e.g. just
		// true for while (true) { ... }.
		return RuleUtils.isConditionAlwaysTrue(
				TokenStreamUtils.tokensBetweenWithNesting(fullTokens, ETokenType.LPAREN, ETokenType.RPAREN));
	}

	@Override
	protected List<IToken> getWhileTokens(ShallowEntity entity) {
		return RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(entity);
	}
}

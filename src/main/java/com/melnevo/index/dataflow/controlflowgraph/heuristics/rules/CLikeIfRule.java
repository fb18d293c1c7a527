package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.SubTypeMatcher;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** The if rule of C-like languages: "if (...)", followed by "else if (...)" and "else" siblings. */
public class CLikeIfRule extends IfRuleBase {

	/** Constructor. */
	public CLikeIfRule() {
		super(new SubTypeMatcher("else if"), new SubTypeMatcher("else"));
	}

	/** The header runs up to the parenthesis closing the condition, e.g. "else if ( a != null )". */
	@Override
	protected List<IToken> getIfOrElseIfTokens(ShallowEntity entity) {
		return RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(entity);
	}
}

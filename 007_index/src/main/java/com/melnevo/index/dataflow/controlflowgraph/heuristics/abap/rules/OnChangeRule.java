package com.melnevo.index.dataflow.controlflowgraph.heuristics.abap.rules;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IfRuleBase;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

/**
 * Rule to transform ABAP ON CHANGE statements into a control flow graph. Returns {@link IControlFlowRule.Result} of the
 * {@link IControlFlowRule#transform(List, DataFlowContext, ControlFlowCreator)} method.
 */
public class OnChangeRule extends IfRuleBase {

	/**
	 * There is no else-if form, so NULL_MATCHER is used for it. Only the given else matcher can
	 * continue the chain.
	 */
	public OnChangeRule(IShallowEntityMatcher elseMatcher) {
		super(IShallowEntityMatcher.NULL_MATCHER, elseMatcher);
	}

	@Override
	protected List<IToken> getIfOrElseIfTokens(ShallowEntity entity) {
		return entity.ownStartTokens();
	}

	/**
	 * The ON CHANGE OF header yields no condition tokens, so no variables are read from it.
	 */
	@Override
	protected List<IToken> extractCondition(List<IToken> tokens) {
		return Collections.emptyList();
	}
}

package com.melnevo.index.dataflow.controlflowgraph.heuristics.abap.rules;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.WhileRuleBase;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Rule to transform ABAP DO statements into a control flow graph. Returns {@link IControlFlowRule.Result} of the
 * {@link IControlFlowRule#transform(List, DataFlowContext, ControlFlowCreator)} method.
 */
public class DoRule extends WhileRuleBase {

	/**
	 * A DO with fewer than three tokens is treated as an endless loop. For example, "DO ." has two
	 * tokens, while "DO 5 TIMES ." has four and is bounded.
	 */
	@Override
	protected boolean isInfiniteLoop(List<IToken> fullTokens) {
		if (fullTokens.size() < 3) {
			return true;
		}
		return false;
	}

	@Override
	protected List<IToken> getWhileTokens(ShallowEntity entity) {
		return entity.ownStartTokens();
	}

}

package com.melnevo.index.dataflow.controlflowgraph.heuristics.abap.rules;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.WhileRuleBase;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Rule to transform ABAP LOOP statements into a control flow graph. Returns {@link IControlFlowRule.Result} of the
 * {@link IControlFlowRule#transform(List, DataFlowContext, ControlFlowCreator)} method.
 */
public class LoopRule extends WhileRuleBase {

	/**
	 * A LOOP always iterates over a finite table, so it is never treated as infinite.
	 */
	@Override
	protected boolean isInfiniteLoop(List<IToken> tokens) {
		return false;
	}

	@Override
	protected UnmodifiableList<IToken> getWhileTokens(ShallowEntity entity) {
		return entity.ownStartTokens();
	}

}

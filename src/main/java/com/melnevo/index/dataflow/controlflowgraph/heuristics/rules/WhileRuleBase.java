package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base of the rules for loops that test their condition before each iteration. The loop head is a condition node whose
 * yes branch leads to the body and whose no branch leaves the loop; the body ends in a synthetic node that continues
 * with the loop return edge back to the head. The head of an infinite loop is no condition node: only break statements
 * leave such a loop, and the head is recorded as infinite loop node.
 */
public abstract class WhileRuleBase implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity loop = entities.get(0);
		List<IToken> headerTokens = getWhileTokens(loop);
		boolean infinite = isInfiniteLoop(headerTokens);
		ControlFlowNode head = context.createNode(headerTokens, !infinite);
		context.openLoopScope();
		ControlFlowNode bodyStart = head;
		if (!infinite) {
			bodyStart = context.createBranch(head, true);
		} else {
			context.addInfiniteLoopNode(head);
		}
		Result body = RuleUtils.transformInNewScope(creator, context, loop.getChildren());
		ControlFlowNode.link(bodyStart, body.getEntryNode());
		ControlFlowNode loopEnd = createLoopEnd(context, head);
		for (ControlFlowNode exit : body.getExitNodes()) {
			ControlFlowNode.link(exit, loopEnd);
		}
		List<ControlFlowNode> exits = new ArrayList<>();
		if (!infinite) {
			exits.add(context.createBranch(head, false));
		}
		exits.addAll(context.closeLoopScope(loopEnd));
		return new Result(1, head, exits);
	}

	/**
	 * Creates the synthetic node at the end of a loop body that continues with the loop return edge to the given loop
	 * head.
	 */
	protected static ControlFlowNode createLoopEnd(DataFlowContext context, ControlFlowNode loopHead) {
		ControlFlowNode loopEnd = context.createSyntheticNode();
		loopEnd.setContinuesWithLoopReturnEdge(true);
		ControlFlowNode.link(loopEnd, loopHead);
		return loopEnd;
	}

	/** Returns whether the loop with the given header tokens can only be left by break statements. */
	protected abstract boolean isInfiniteLoop(List<IToken> fullTokens);

	/** Returns the header tokens of the loop, which make up the loop head node. */
	protected abstract List<IToken> getWhileTokens(ShallowEntity entity);
}

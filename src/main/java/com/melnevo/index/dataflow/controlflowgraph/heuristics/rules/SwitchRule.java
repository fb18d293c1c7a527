package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The rule of C-like switch statements: the header node (which reads the switch expression) is followed by the
 * statements of the body, whose case labels the {@link CaseLabelRule} turns into the jumps to the sections. Break
 * statements in the body leave the switch.
 */
public class SwitchRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity switchStatement = entities.get(0);
		ControlFlowNode head = context.createNode(RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(
				switchStatement), false);
		context.openBreakScope();
		Result body = RuleUtils.transformInNewScope(creator, context, switchStatement.getChildren());
		ControlFlowNode.link(head, body.getEntryNode());
		List<ControlFlowNode> exits = new ArrayList<>(body.getExitNodes());
		exits.addAll(context.closeBreakScope());
		return new Result(1, head, exits);
	}
}

package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Turns a statement that leaves the executable (return, throw, or a call that ends the program) into a node without
 * regular successor. The node is recorded as return node, which the method rule links to the exit node.
 */
public class ReturnRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity statement = entities.get(0);
		ControlFlowNode node = context.createNode(statement.includedTokens(), false);
		RuleUtils.attachLambdaGraphs(statement, context, creator, node);
		context.getReturnNodes().add(node);
		return new Result(1, node, List.of());
	}
}

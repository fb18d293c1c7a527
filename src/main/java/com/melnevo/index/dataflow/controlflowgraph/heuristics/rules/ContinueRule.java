package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Turns a continue statement into a node without regular successor; it is recorded as continue node, which the
 * enclosing loop links to its next iteration.
 */
public class ContinueRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ControlFlowNode node = context.createNode(entities.get(0).includedTokens(), false);
		context.getContinueNodes().add(node);
		return new Result(1, node, List.of());
	}
}

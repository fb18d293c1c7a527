package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.google.common.collect.Iterables;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Turns a function declared among the statements of a method (e.g. a local function) into a synthetic node the control
 * flow passes through, with the graph of the function attached to it like a lambda graph.
 */
public class NestedFunctionRule implements IControlFlowRule {

	/** The rule that builds the graph of the function. */
	private final IControlFlowRule methodRule;

	/** Constructor. */
	public NestedFunctionRule(IControlFlowRule methodRule) {
		this.methodRule = methodRule;
	}

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity function = entities.get(0);
		ControlFlowNode node = context.createSyntheticNode();
		context.saveCurrentReturnNodes();
		try {
			Result graph = methodRule.transform(List.of(function), context, creator);
			node.attachLambdaOrNestedFunction(new ControlFlowGraph(graph.getEntryNode(),
					Iterables.getOnlyElement(graph.getExitNodes()), function.getName(), List.of(function), false));
		} finally {
			context.restorePreviousReturnNodes();
		}
		return new Result(1, node, List.of(node));
	}
}

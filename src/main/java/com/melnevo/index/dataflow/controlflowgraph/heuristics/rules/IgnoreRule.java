package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Leaves a statement without effect on the data flow (e.g. an empty statement) out of the graph. */
public class IgnoreRule implements IControlFlowRule {

	/** The statement becomes a synthetic node that the control flow passes through. */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ControlFlowNode node = context.createSyntheticNode();
		return new Result(1, node, List.of(node));
	}
}

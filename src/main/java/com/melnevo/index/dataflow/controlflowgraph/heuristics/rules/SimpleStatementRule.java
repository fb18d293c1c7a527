package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Turns a statement without own control flow into one node that the control flow passes through. The graphs of the
 * lambdas within the statement are attached to the node.
 */
public class SimpleStatementRule implements IControlFlowRule {

	/**
	 * Whether the def-use heuristic determines the variables of the statement; statements it cannot read (e.g.
	 * inline assembler) become nodes without reads and writes.
	 */
	private final boolean analyzeReadsAndWrites;

	/** Constructor. */
	public SimpleStatementRule(boolean analyzeReadsAndWrites) {
		this.analyzeReadsAndWrites = analyzeReadsAndWrites;
	}

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity statement = entities.get(0);
		ControlFlowNode node;
		if (analyzeReadsAndWrites) {
			node = context.createNode(statement.includedTokens(), false);
		} else {
			node = new ControlFlowNode(statement.includedTokens(), new VariableReadWriteInfo());
		}
		RuleUtils.attachLambdaGraphs(statement, context, creator, node);
		return new Result(1, node, List.of(node));
	}
}

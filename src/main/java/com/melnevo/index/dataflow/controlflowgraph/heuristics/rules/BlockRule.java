package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Turns a block statement (an anonymous block, or a block with a header such as synchronized, lock or using) into its
 * header node, if the header has a parenthesized part, followed by the statements of the block in a new scope.
 */
public class BlockRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity block = entities.get(0);
		context.getDefUseHeuristic().openNewScope();
		List<IToken> header = RuleUtils.getTokensBetweenFirstParenthesisPair(block);
		ControlFlowNode headerNode = null;
		if (!header.isEmpty() && block.ownStartTokens().size() > 1) {
			headerNode = context.createNode(header, false);
		}
		Result body = RuleUtils.transformWithoutLambdasOrNestedFunctions(creator, block.getChildren());
		context.getDefUseHeuristic().closeCurrentScope();
		if (headerNode == null) {
			return new Result(1, body.getEntryNode(), body.getExitNodes());
		}
		ControlFlowNode.link(headerNode, body.getEntryNode());
		return new Result(1, headerNode, body.getExitNodes());
	}
}

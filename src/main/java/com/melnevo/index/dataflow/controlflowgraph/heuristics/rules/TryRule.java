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
 * The rule of try statements with the catch and finally blocks following them as siblings. The try block starts with
 * a synthetic node (and the resource declarations of its header, if any). As an exception may be thrown anywhere in
 * the try block, each catch block is reached both from the start and from the ends of the try block; its header node
 * defines the exception variable. A finally block is reached from the ends of the try and catch blocks.
 */
public class TryRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity tryStatement = entities.get(0);
		ControlFlowNode entry = context.createSyntheticNode();
		context.getDefUseHeuristic().openNewScope();
		ControlFlowNode tryStart = entry;
		List<IToken> resources = RuleUtils.getTokensBetweenFirstParenthesisPair(tryStatement);
		if (!resources.isEmpty()) {
			tryStart = context.createNode(resources, false);
			ControlFlowNode.link(entry, tryStart);
		}
		Result tryBody = RuleUtils.transformWithoutLambdasOrNestedFunctions(creator, tryStatement.getChildren());
		context.getDefUseHeuristic().closeCurrentScope();
		ControlFlowNode.link(tryStart, tryBody.getEntryNode());
		List<ControlFlowNode> exits = new ArrayList<>(tryBody.getExitNodes());

		int consumed = 1;
		while (consumed < entities.size() && "catch".equals(entities.get(consumed).getSubtype())) {
			ShallowEntity catchBlock = entities.get(consumed);
			context.getDefUseHeuristic().openNewScope();
			List<IToken> header = RuleUtils.getTokensBetweenFirstParenthesisPair(catchBlock);
			ControlFlowNode catchHead = new ControlFlowNode(header,
					context.getDefUseHeuristic().parseParameterList(header, catchBlock));
			ControlFlowNode.link(entry, catchHead);
			for (ControlFlowNode tryExit : tryBody.getExitNodes()) {
				ControlFlowNode.link(tryExit, catchHead);
			}
			Result catchBody = RuleUtils.transformWithoutLambdasOrNestedFunctions(creator, catchBlock.getChildren());
			context.getDefUseHeuristic().closeCurrentScope();
			ControlFlowNode.link(catchHead, catchBody.getEntryNode());
			exits.addAll(catchBody.getExitNodes());
			consumed++;
		}

		if (consumed < entities.size() && "finally".equals(entities.get(consumed).getSubtype())) {
			Result finallyBody = RuleUtils.transformInNewScope(creator, context,
					entities.get(consumed).getChildren());
			for (ControlFlowNode exit : exits) {
				ControlFlowNode.link(exit, finallyBody.getEntryNode());
			}
			exits = new ArrayList<>(finallyBody.getExitNodes());
			consumed++;
		}
		return new Result(consumed, entry, exits);
	}
}

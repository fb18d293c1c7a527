package com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Turns a goto statement into a node whose only successor is the node of its target label. A computed goto
 * (<code>goto *target;</code>) may jump to every label registered with the code label manager.
 */
public class GotoRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		List<IToken> tokens = entities.get(0).includedTokens();
		ControlFlowNode node = context.createNode(tokens, false);
		if (tokens.size() > 1 && tokens.get(1).getType() == ETokenType.MULT) {
			for (ControlFlowNode labelNode : context.getCodeLabelManager().getRegisteredLabelNodes()) {
				ControlFlowNode.link(node, labelNode);
			}
		} else if (tokens.size() > 1) {
			ControlFlowNode.link(node, context.getCodeLabelManager().getLabelNode(tokens.get(1).getText()));
		}
		return new Result(1, node, List.of());
	}
}

package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The rule of C-like do-while loops: the body runs first, then the condition of the trailing "while (...)" is tested;
 * its yes branch returns to the body over a synthetic loop end node, its no branch leaves the loop. Continue
 * statements lead to the condition.
 */
public class DoWhileRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity loop = entities.get(0);
		List<IToken> endTokens = loop.ownEndTokens();
		int whileIndex = TokenStreamUtils.firstTokenMatching(endTokens, ETokenType.WHILE);
		List<IToken> conditionTokens = endTokens;
		if (whileIndex != -1) {
			conditionTokens = endTokens.subList(whileIndex, endTokens.size());
		}
		boolean infinite = RuleUtils.isConditionAlwaysTrue(
				TokenStreamUtils.tokensBetweenWithNesting(conditionTokens, ETokenType.LPAREN, ETokenType.RPAREN));

		context.openLoopScope();
		Result body = RuleUtils.transformInNewScope(creator, context, loop.getChildren());
		ControlFlowNode condition = context.createNode(conditionTokens, !infinite);
		for (ControlFlowNode exit : body.getExitNodes()) {
			ControlFlowNode.link(exit, condition);
		}
		List<ControlFlowNode> exits = new ArrayList<>();
		if (infinite) {
			context.addInfiniteLoopNode(condition);
			ControlFlowNode.link(condition, WhileRuleBase.createLoopEnd(context, body.getEntryNode()));
		} else {
			ControlFlowNode.link(context.createBranch(condition, true),
					WhileRuleBase.createLoopEnd(context, body.getEntryNode()));
			exits.add(context.createBranch(condition, false));
		}
		exits.addAll(context.closeLoopScope(condition));
		return new Result(1, body.getEntryNode(), exits);
	}
}

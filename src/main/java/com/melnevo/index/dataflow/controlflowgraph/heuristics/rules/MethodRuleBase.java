package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDefUseHeuristic;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base of the rules for methods, functions and lambdas. The graph starts with the parameter node, which holds the
 * parameter list and defines the parameters; language-specific initializer nodes may follow (e.g. constructor
 * initializer lists), then the body. The ends of the body and all return statements lead to the synthetic exit node,
 * the only exit of the result. The method opens its own scope.
 */
public abstract class MethodRuleBase implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity method = entities.get(0);
		IDefUseHeuristic defUseHeuristic = context.getDefUseHeuristic();
		defUseHeuristic.openNewScope();
		List<IToken> parameterTokens = extractParameterListTokens(method);
		ControlFlowNode parameterNode = new ControlFlowNode(parameterTokens,
				defUseHeuristic.parseParameterList(parameterTokens, method));
		ControlFlowNode lastNode = insertAdditionalInitializerNodes(parameterNode, entities, context);

		List<ControlFlowNode> outerReturnNodes = new ArrayList<>(context.getReturnNodes());
		Result body = RuleUtils.transformWithoutLambdasOrNestedFunctions(creator, method.getChildren());
		defUseHeuristic.closeCurrentScope();
		ControlFlowNode.link(lastNode, body.getEntryNode());

		ControlFlowNode exitNode = context.createSyntheticNode();
		for (ControlFlowNode exit : body.getExitNodes()) {
			ControlFlowNode.link(exit, exitNode);
		}
		List<ControlFlowNode> returnNodes = context.getReturnNodes();
		for (ControlFlowNode returnNode : returnNodes) {
			if (!outerReturnNodes.contains(returnNode)) {
				ControlFlowNode.link(returnNode, exitNode);
			}
		}
		returnNodes.retainAll(outerReturnNodes);
		return new Result(1, parameterNode, List.of(exitNode));
	}

	/**
	 * Inserts nodes between the parameter node and the body and returns the last of them. Inserts nothing and returns
	 * the parameter node by default.
	 */
	protected ControlFlowNode insertAdditionalInitializerNodes(ControlFlowNode parameterNode,
			List<ShallowEntity> entities, DataFlowContext context) {
		return parameterNode;
	}

	/**
	 * Returns the tokens of the parameter list of the method: the tokens in the parentheses after the method name, or,
	 * for a lambda without parentheses, the tokens before the arrow.
	 */
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity) {
		List<IToken> tokens = methodEntity.ownStartTokens();
		int arrow = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.ARROW, ETokenType.LAMBDA);
		int parenthesis = -1;
		for (int i = 1; i < tokens.size(); i++) {
			ETokenType previous = tokens.get(i - 1).getType();
			if (tokens.get(i).getType() == ETokenType.LPAREN && (previous == ETokenType.IDENTIFIER
					|| previous == ETokenType.GT || previous.isKeyword())) {
				parenthesis = i;
				break;
			}
		}
		if (parenthesis == -1) {
			parenthesis = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN);
		}
		if (arrow != -1 && (parenthesis == -1 || arrow < parenthesis)) {
			return tokens.subList(0, arrow);
		}
		if (parenthesis == -1) {
			return List.of();
		}
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, parenthesis + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closing == -1) {
			return List.of();
		}
		return tokens.subList(parenthesis + 1, closing);
	}
}

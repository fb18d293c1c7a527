package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base of the rules for if statements: the if statement and the else-if and else branches following it as siblings
 * become a chain of condition nodes. The yes branch of each condition leads to its body, the no branch to the next
 * else-if condition, the else body or, if there is none, after the statement.
 */
public abstract class IfRuleBase implements IControlFlowRule {

	/** Matches the else-if branches. */
	private final IShallowEntityMatcher elseIfMatcher;

	/** Matches the else branch. */
	private final IShallowEntityMatcher elseMatcher;

	/** Constructor. */
	protected IfRuleBase(IShallowEntityMatcher elseIfMatcher, IShallowEntityMatcher elseMatcher) {
		this.elseIfMatcher = elseIfMatcher;
		this.elseMatcher = elseMatcher;
	}

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		List<ControlFlowNode> exits = new ArrayList<>();
		ControlFlowNode entry = null;
		ControlFlowNode openNoBranch = null;
		int consumed = 0;
		while (consumed < entities.size()) {
			ShallowEntity branch = entities.get(consumed);
			if (consumed == 0 || elseIfMatcher.matches(branch)) {
				ControlFlowNode conditionNode = context.createNode(extractCondition(getIfOrElseIfTokens(branch)),
						true);
				if (entry == null) {
					entry = conditionNode;
				} else {
					ControlFlowNode.link(openNoBranch, conditionNode);
				}
				ControlFlowNode yesBranch = context.createBranch(conditionNode, true);
				Result body = RuleUtils.transformInNewScope(creator, context, branch.getChildren());
				ControlFlowNode.link(yesBranch, body.getEntryNode());
				exits.addAll(body.getExitNodes());
				openNoBranch = context.createBranch(conditionNode, false);
				consumed++;
			} else if (elseMatcher.matches(branch)) {
				Result body = RuleUtils.transformInNewScope(creator, context, branch.getChildren());
				ControlFlowNode.link(openNoBranch, body.getEntryNode());
				exits.addAll(body.getExitNodes());
				openNoBranch = null;
				consumed++;
				break;
			} else {
				break;
			}
		}
		if (openNoBranch != null) {
			exits.add(openNoBranch);
		}
		return new Result(consumed, entry, exits);
	}

	/** Returns the tokens of the if or else-if header of the entity. */
	protected abstract List<IToken> getIfOrElseIfTokens(ShallowEntity entity);

	/** Returns the tokens of the condition node of the given header tokens; the header itself by default. */
	protected List<IToken> extractCondition(List<IToken> tokens) {
		return tokens;
	}
}

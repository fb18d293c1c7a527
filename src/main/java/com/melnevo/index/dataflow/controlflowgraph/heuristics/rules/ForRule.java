package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite.EVariableWriteType;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The rule of C-like for loops. A classic loop "for (init; condition; update)" becomes the init node, the condition as
 * loop head (an infinite loop head if the condition is missing or always true), the body, and the update node, which
 * continues over a synthetic loop end node to the head. A loop over a range, "for (Type x SEPARATOR range)", becomes a
 * head that reads the range and branches into the body, which starts with the definition of the loop variable.
 */
public class ForRule implements IControlFlowRule {

	/** The separator between loop variable and range, e.g. ":" in Java or "in" in C#. */
	private final ITokenMatcher rangeSeparator;

	/** Constructor. */
	public ForRule(ITokenMatcher rangeSeparator) {
		this.rangeSeparator = rangeSeparator;
	}

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity loop = entities.get(0);
		List<IToken> header = RuleUtils.getTokensBetweenFirstParenthesisPair(loop);
		List<Integer> semicolons = TokenStreamUtils.getTopLevelTokenTypeIndices(header, EnumSet.of(ETokenType.SEMICOLON),
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		context.getDefUseHeuristic().openNewScope();
		Result result;
		int separator = TokenStreamUtils.findFirstTopLevel(header, rangeSeparator,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		if (semicolons.size() < 2 && separator != -1) {
			result = transformRangeLoop(loop, header, separator, context, creator);
		} else {
			result = transformClassicLoop(loop, header, semicolons, context, creator);
		}
		context.getDefUseHeuristic().closeCurrentScope();
		return result;
	}

	/** Transforms "for (init; condition; update)". */
	private static Result transformClassicLoop(ShallowEntity loop, List<IToken> header, List<Integer> semicolons,
			DataFlowContext context, ControlFlowCreator creator) throws SolmeRioException {
		List<IToken> init = List.of();
		List<IToken> condition = header;
		List<IToken> update = List.of();
		if (semicolons.size() >= 2) {
			init = header.subList(0, semicolons.get(0));
			condition = header.subList(semicolons.get(0) + 1, semicolons.get(1));
			update = header.subList(semicolons.get(1) + 1, header.size());
		}
		ControlFlowNode entry = null;
		if (!init.isEmpty()) {
			entry = context.createNode(init, false);
		}
		boolean infinite = condition.isEmpty() || RuleUtils.isConditionAlwaysTrue(condition);
		ControlFlowNode head;
		if (condition.isEmpty()) {
			head = context.createSyntheticNode();
		} else {
			head = context.createNode(condition, !infinite);
		}
		if (entry == null) {
			entry = head;
		} else {
			ControlFlowNode.link(entry, head);
		}
		context.openLoopScope();
		ControlFlowNode bodyStart = head;
		if (infinite) {
			context.addInfiniteLoopNode(head);
		} else {
			bodyStart = context.createBranch(head, true);
		}
		Result body = RuleUtils.transformInNewScope(creator, context, loop.getChildren());
		ControlFlowNode.link(bodyStart, body.getEntryNode());
		ControlFlowNode loopEnd = WhileRuleBase.createLoopEnd(context, head);
		ControlFlowNode continueTarget = loopEnd;
		if (!update.isEmpty()) {
			continueTarget = context.createNode(update, false);
			ControlFlowNode.link(continueTarget, loopEnd);
		}
		for (ControlFlowNode exit : body.getExitNodes()) {
			ControlFlowNode.link(exit, continueTarget);
		}
		List<ControlFlowNode> exits = new ArrayList<>();
		if (!infinite) {
			exits.add(context.createBranch(head, false));
		}
		exits.addAll(context.closeLoopScope(continueTarget));
		return new Result(1, entry, exits);
	}

	/** Transforms "for (Type x SEPARATOR range)". */
	private static Result transformRangeLoop(ShallowEntity loop, List<IToken> header, int separator,
			DataFlowContext context, ControlFlowCreator creator) throws SolmeRioException {
		List<IToken> range = header.subList(separator + 1, header.size());
		ControlFlowNode head = new ControlFlowNode(range, context.getDefUseHeuristic().getReadWriteInfo(range),
				new Condition());
		context.openLoopScope();
		ControlFlowNode yesBranch = context.createBranch(head, true);

		// the loop variable gets a new (unknown) value from the range in each iteration
		List<IToken> variableTokens = header.subList(0, separator);
		VariableReadWriteInfo variableInfo = context.getDefUseHeuristic().getReadWriteInfo(variableTokens);
		VariableReadWriteInfo loopVariableInfo = new VariableReadWriteInfo();
		for (VariableWrite definition : variableInfo.getDefinitions()) {
			loopVariableInfo.getDefinitions().add(new VariableWrite(definition.getChangedVariable(),
					EVariableWriteType.OTHER, null, null, false, false));
		}
		for (VariableWrite assignment : variableInfo.getAssignments()) {
			loopVariableInfo.getAssignments().add(new VariableWrite(assignment.getChangedVariable(),
					EVariableWriteType.OTHER, null, null, false, false));
		}
		ControlFlowNode variableNode = new ControlFlowNode(variableTokens, loopVariableInfo);
		ControlFlowNode.link(yesBranch, variableNode);

		Result body = RuleUtils.transformInNewScope(creator, context, loop.getChildren());
		ControlFlowNode.link(variableNode, body.getEntryNode());
		ControlFlowNode loopEnd = WhileRuleBase.createLoopEnd(context, head);
		for (ControlFlowNode exit : body.getExitNodes()) {
			ControlFlowNode.link(exit, loopEnd);
		}
		List<ControlFlowNode> exits = new ArrayList<>();
		exits.add(context.createBranch(head, false));
		exits.addAll(context.closeLoopScope(loopEnd));
		return new Result(1, head, exits);
	}
}

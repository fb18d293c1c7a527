package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.google.common.collect.Iterables;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for control flow rules. See {@link IControlFlowRule}. */
public final class RuleUtils {

	/**
	 * Matches an optionally negated boolean literal, possibly wrapped in parentheses. Group 0 holds the negation,
	 * group 1 the literal.
	 */
	private static final TokenPattern SIMPLE_BOOLEAN_EXPRESSION_PATTERN =
			new TokenPattern().optional(ETokenType.NOT).group(0)
					.alternative(
							new TokenPattern()
									.sequence(ETokenType.BOOLEAN_LITERAL)
									.group(1),
							new TokenPattern()
									.repeated(ETokenType.LPAREN)
									.sequence(ETokenType.BOOLEAN_LITERAL)
									.group(1)
									.repeated(ETokenType.RPAREN)
					);

	private RuleUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Transforms the given body in a new scope.
	 */
	public static IControlFlowRule.Result transformInNewScope(ControlFlowCreator creator, DataFlowContext context,
													   List<ShallowEntity> children) throws SolmeRioException {
		// The scope is opened before the transform and closed after it, so definitions made in the
		// body are not visible after the body in the def-use heuristic. If the transform throws,
		// the scope is not closed.
		context.getDefUseHeuristic().openNewScope();
		IControlFlowRule.Result body = transformWithoutLambdasOrNestedFunctions(creator, children);
		context.getDefUseHeuristic().closeCurrentScope();
		return body;
	}

	/**
	 * Transforms a list of shallow entities without creating CFG nodes for lambda methods.
	 */
	public static IControlFlowRule.Result transformWithoutLambdasOrNestedFunctions(ControlFlowCreator creator,
																			 List<ShallowEntity> children)
			throws SolmeRioException {
		// Lambdas are left out here because attachLambdaGraphs builds and attaches their graphs
		// separately.
		return creator.transform(CollectionUtils.filter(children,
				c -> !ShallowParsingUtils.isLambdaMethod(c)));
	}

	/**
	 * Returns the tokens between the first opening parenthesis and its matching closing parenthesis, taking
	 * nesting into account.
	 */
	public static List<IToken> getTokensBetweenFirstParenthesisPair(ShallowEntity entity) {
		return TokenStreamUtils.tokensBetweenWithNesting(entity.includedTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
	}

	/**
	 * Returns the tokens up to and including the closing parenthesis matching the first opening parenthesis, taking
	 * nesting into account. Falls back to the entity's own start tokens if no such pair exists.
	 */
	public static List<IToken> getTokensUpToAndIncludingFirstParenthesisPair(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		int openingParenthesis = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN);
		// With no opening parenthesis, or with no matching closing one, the start tokens are
		// returned rather than an empty or partial list.
		if (openingParenthesis == -1) {
			return entity.ownStartTokens();
		}
		int closingParenthesis = TokenStreamUtils
				.findMatchingClosingToken(tokens, openingParenthesis + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (closingParenthesis == -1) {
			return entity.ownStartTokens();
		}
		// The sublist is a view starting at the entity's first token, so it includes any tokens
		// before the opening parenthesis as well as the closing one.
		return tokens.subList(0, closingParenthesis + 1);
	}

	/**
	 * Transforms the children of the shallow entity at the given index in a new scope if that entity exists and
	 * matches the matcher. Returns <code>null</code> otherwise.
	 */
	public static IControlFlowRule.Result parseEntityIfExists(IShallowEntityMatcher matcher,
													   List<ShallowEntity> entities, ControlFlowCreator creator,
													   DataFlowContext context,
													   int index)
			throws SolmeRioException {
		// An index past the end is treated as a missing entity and returns null rather than
		// throwing; a negative index is not checked.
		if (index >= entities.size()) {
			return null;
		}
		ShallowEntity entity = entities.get(index);
		if (!matcher.matches(entity)) {
			return null;
		}

		return transformInNewScope(creator, context, entity.getChildren());
	}

	/**
	 * Attaches the Control Flow Graph for any lambdas in the given shallow entity.
	 *
	 * @param parentStatement The {@link eu.galriro.check.framework.shallowparser.framework.ShallowEntity} that contains
	 *                        the lambdas.
	 * @param context         the DataFlowContext
	 * @param cfgCreator      an instance of the CFGTransformer
	 * @param parentNode      node that contains the lambda
	 */
	public static void attachLambdaGraphs(ShallowEntity parentStatement, DataFlowContext context,
								   ControlFlowCreator cfgCreator, ControlFlowNode parentNode) throws SolmeRioException {
		// Each lambda child is transformed separately and attached to this single node; children
		// that are not lambdas are ignored here.
		for (ShallowEntity lambda : CollectionUtils.filter(parentStatement.getChildren(),
				ShallowParsingUtils::isLambdaMethod)) {
			attachLambdaGraph(context, cfgCreator, parentNode, lambda);
		}
	}

	/**
	 * Attaches the Control Flow Graph for any lambdas in the given shallow entity to the first candidate node that
	 * contains the lambda's first token.
	 *
	 * @param parentStatement   The {@link eu.galriro.check.framework.shallowparser.framework.ShallowEntity} that contains
	 *                          the lambdas.
	 * @param context           the DataFlowContext
	 * @param cfgCreator        an instance of the CFGTransformer
	 * @param parentNodeCandidates list of nodes which might contain lambdas inside the shallow entity
	 */
	public static void attachLambdaGraphs(ShallowEntity parentStatement, DataFlowContext context,
								   ControlFlowCreator cfgCreator, ControlFlowNode... parentNodeCandidates)
			throws SolmeRioException {
		for (ShallowEntity lambda : CollectionUtils.filter(parentStatement.getChildren(),
				ShallowParsingUtils::isLambdaMethod)) {
			// Only the first candidate whose tokens contain the lambda's first token receives the
			// graph; if none contains it, that lambda gets no graph.
			for (ControlFlowNode parentNodeCandidate : parentNodeCandidates) {
				List<IToken> candidateTokens = parentNodeCandidate.getTokens();
				// Assumes every lambda entity has at least one included token, or get(0) throws.
				IToken fisrtLambdaToken = lambda.includedTokens().get(0);
				if (candidateTokens.contains(fisrtLambdaToken)) {
					attachLambdaGraph(context, cfgCreator, parentNodeCandidate, lambda);
					break;
				}
			}
		}
	}

	/**
	 * Generates a graph for the lambda and attaches it to the given node.
	 */
	private static void attachLambdaGraph(DataFlowContext context, ControlFlowCreator cfgCreator,
								   ControlFlowNode parentNode,
								   ShallowEntity lambdaChild)
			throws SolmeRioException {
		// We need to save the current return nodes when encountering nested functions as lambdas and local classes
		// are transformed recursively and they might contain return statements.
		context.saveCurrentReturnNodes();
		// Restoring in finally keeps the outer function's return nodes intact even if transforming
		// the lambda throws.
		try {
			ControlFlowGraph lambdaCFG = generateCfgForLambdaFunction(cfgCreator, lambdaChild);

			parentNode.attachLambdaOrNestedFunction(lambdaCFG);
		} finally {
			context.restorePreviousReturnNodes();
		}
	}

	private static ControlFlowGraph generateCfgForLambdaFunction(ControlFlowCreator cfgCreator,
														  ShallowEntity lambdaChild)
			throws SolmeRioException {
		IControlFlowRule.Result result = cfgCreator.transform(Collections.singletonList(lambdaChild));
		// The lambda's graph must end in exactly one exit node; Iterables.getOnlyElement throws if
		// the transform produced zero or several.
		ControlFlowNode exitNode = Iterables.getOnlyElement(result.getExitNodes());

		return new ControlFlowGraph(result.getEntryNode(), exitNode, lambdaChild.getName(),
				Collections.singletonList(lambdaChild), false);
	}

	/**
	 * Checks whether the given condition is an expression of the form <code>true</code> or <code>!false</code>. Do not
	 * use this for determining the truth of more complex conditions.
	 */
	public static boolean isConditionAlwaysTrue(List<IToken> ifCondition) {
		// Only a match at the start is required, so tokens after the literal are not examined,
		// e.g. "true && x" or "(true" still counts as a match.
		TokenPatternMatch match = SIMPLE_BOOLEAN_EXPRESSION_PATTERN.matchAtStartOf(ifCondition);
		if (match == null) {
			return false;
		}
		// Group 0 is empty when no NOT token matched, so any non-empty text here means the literal
		// is negated.
		boolean isNegated = !match.groupString(0).isEmpty();
		// The comparison ignores case, so a literal spelled "TRUE" in a case-insensitive language
		// also counts as true.
		boolean isTrue = match.groupString(1).equalsIgnoreCase("true");
		// This is an exclusive-or of the literal and the negation: "true" and "!false" yield true,
		// while "false" and "!true" yield false.
		return isTrue && !isNegated || !isTrue && isNegated;
	}
}

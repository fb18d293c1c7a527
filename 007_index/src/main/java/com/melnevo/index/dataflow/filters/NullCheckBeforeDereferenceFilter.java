package com.melnevo.index.dataflow.filters;

import static eu.galriro.check.framework.scanner.ETokenType.ANDAND;
import static eu.galriro.check.framework.scanner.ETokenType.ARROWSTAR;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.EQEQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.ETokenClass.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NEQ;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQ;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.OROR;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SAFECALL_OPERATOR;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CDataflowUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Removes findings if there is a null check on the variable before it is dereferenced.
 * <p>
 * Null checks are taken from the condition of the statement, from expressions in the statement and in its lambdas.
 * Variables that are lambda parameters are filtered as well. For example:
 *
 * <pre><code>
 * foo != null ? foo.doSomething() : bar();
 *               ^--- finding is produced here
 * </code></pre>
 */
public class NullCheckBeforeDereferenceFilter implements IFalsePositiveFilter {

	// <editor-fold desc="NULL CHECK PATTERNS">

	/**
	 * Detection of a variable being nullable in an expression. Supports for example:
	 * <ul>
	 *     <li><code>food != nullptr</code></li>
	 *     <li><code>nullptr != food</code></li>
	 *     <li><code>(food) == nullptr</code></li>
	 *     <li><code>foo != Lib.nullptr</code></li>
	 *     <li><code>(foo) ? foo.doSomething() : bar();</code></li>
	 *     <li><code>foo && foo.doSomething();</code></li>
	 *     <li><code>(foo)&& foo.doSomething()</code></li>
	 *     <li><code>foo)?(false)</code>(in case the ternary expression is within another one)</li>
	 * </ul>
	 * Ignores:
	 * <ul>
	 *     <li><code>bar.foo() != nullptr</code></li>
	 *     <li><code>nullptr != bar.foo()</code></li>
	 *     <li><code>foo.bar() ? foo.bar() : 0</code></li>
	 *     <li><code>(*foo) == nullptr</code></li>
	 * </ul>
	 */
	private static final TokenPattern GENERAL_NULL_CHECK_PATTERNS = new TokenPattern().alternative(
			// foo != nullptr, foo != Lib::nullptr, foo != SomeOtherClass.nullptr
			new TokenPattern().notPrecededBy(EnumSet.of(DOT, ARROWSTAR, MULT)).sequence(IDENTIFIER).group(0)
					.alternative(NEQ, EQ, EQEQ, NOTEQ, NOTEQEQ, EQEQEQ).sequence(CDataflowUtils.NULL_VALUE_PATTERN),
			// nullptr != foo
			new TokenPattern()
					.sequence(CDataflowUtils.NULL_VALUE_PATTERN).alternative(NEQ, EQ, EQEQ, NOTEQ, NOTEQEQ, EQEQEQ)
					.notPrecededBy(MULT).sequence(IDENTIFIER).group(0).notFollowedBy(EnumSet.of(DOT, ARROWSTAR)),
			// foo ? foo.blub() : foo.bar();
			new TokenPattern().repeated(LPAREN).sequence(IDENTIFIER).group(0).repeated(RPAREN).sequence(QUESTION),
			// safe call on foo, e.g. foo?.bar()
			new TokenPattern().sequence(IDENTIFIER).group(0).sequence(SAFECALL_OPERATOR),
			// foo || foo.foo(), bar && bar.blub();
			new TokenPattern().sequence(IDENTIFIER).group(0).alternative(ANDAND, OROR));

	// </editor-fold>

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Without a dereference of the variable in this statement there is nothing a null check
		// could guard, so no finding is filtered.
		Integer offsetOfFirstDereference =
				statement.getReadWriteInfo().getDereferenceInfo().getDereferenceOffset(variable);
		if (offsetOfFirstDereference == null) {
			return false;
		}

		if (hasConditionNullCheck(statement.getCondition(), variable)) {
			return true;
		}

		// Each lambda is flattened into the tokens of its own graph so checks inside it can be
		// matched like plain expressions.
		List<List<IToken>> lambdaTokens = CollectionUtils.map(statement.getLambdas(),
				NullCheckBeforeDereferenceFilter::getCfgTokens);
		if (lambdaTokens.stream()
				.anyMatch(tokensInLambda -> hasExpressionNullCheck(tokensInLambda, variable,
						offsetOfFirstDereference))) {
			return true;
		}

		// A lambda parameter takes its value from the caller of the lambda, so findings on it are
		// always dropped here.
		List<String> paramIdentifiers = getLambdaParameters(statement);
		if (!paramIdentifiers.isEmpty() && paramIdentifiers.contains(variable)) {
			return true;
		}

		// Lambda tokens were already checked above; removing them keeps a null check inside a
		// lambda from counting for the surrounding statement.
		List<IToken> statementTokensWithoutLambda = filterLambdaTokensFrom(statement.getTokens(), lambdaTokens);
		return hasExpressionNullCheck(statementTokensWithoutLambda, variable, offsetOfFirstDereference);
	}

	/**
	 * removeAll drops every token equal to a lambda token, so the result depends on how tokens
	 * define equality.
	 */
	private static @NonNull List<IToken> filterLambdaTokensFrom(List<IToken> statementTokens,
			List<List<IToken>> lambdaTokens) {
		List<IToken> tokensWithoutLambda = new ArrayList<>(statementTokens);
		lambdaTokens.forEach(tokensWithoutLambda::removeAll);
		return tokensWithoutLambda;
	}

	private static List<IToken> getCfgTokens(ControlFlowGraph controlFlowGraph) {
		List<IToken> tokensInCfg = new ArrayList<>();
		for (ControlFlowNode node : controlFlowGraph.listDepthFirst()) {
			tokensInCfg.addAll(node.getTokens());
		}
		return tokensInCfg;
	}

	/**
	 * Checks if the given variable is null checked in the given condition.
	 */
	private static boolean hasConditionNullCheck(Condition condition, String variableName) {
		if (condition == null) {
			return false;
		}
		for (String variable : condition.getNullCheckedVariables()) {
			if (variable.equals(variableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries to find null checks in expressions.
	 * <p>
	 * If any null check on the variable is found in one of the matches at or before the first dereference, the method
	 * returns true.
	 */
	private static boolean hasExpressionNullCheck(List<IToken> tokens, String variableName,
			int offsetOfFirstDereference) {
		List<TokenPatternMatch> matches = GENERAL_NULL_CHECK_PATTERNS.findAll(tokens);
		for (TokenPatternMatch match : matches) {
			// Every alternative of the pattern puts exactly one identifier into group 0, so the
			// first token is the checked variable.
			IToken nullCheckedVariable = match.groupTokens(0).get(0);
			// A check that starts after the first dereference cannot protect it; equal offsets
			// count as protected.
			if (!variableName.equals(nullCheckedVariable.getText())
					|| offsetOfFirstDereference < nullCheckedVariable.getOffset()) {
				continue;
			}
			return true;
		}
		return false;
	}

	private static List<String> getLambdaParameters(ControlFlowNode statement) {
		List<IToken> lambdaParamTokens =
				statement.getLambdaEntries().stream().map(ControlFlowNode::getTokens).flatMap(Collection::stream)
						.toList();
		// Every identifier in the lambda entry nodes counts as a parameter, including type names
		// if they appear there.
		return lambdaParamTokens.stream().filter((param) -> param.getType() == ETokenType.IDENTIFIER)
				.map(IToken::getText).toList();
	}

}

/*
 * Recognises two C# forms where a dead store on a freshly bound variable is a false positive: a
 * type test that binds a name after "is", and a lambda whose body is only a cast of its parameter.
 * If the statement has any is-binding, that form alone decides. Otherwise the whole statement is
 * tested against the cast form, and the enclosing lambda is confirmed in the element's entity
 * tree.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

/**
 * <p>
 * Filter for "is"-casts in C#. See
 * https://docs.microsoft.com/en-us/dotnet/csharp/language-reference/keywords/is
 * .
 *
 * Supports the classic "if x is MyType declaredVariable" case as well as lambda
 * casts, e.g. {@code f => (Foo) f }
 */
public class IsCastCheckDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Group 0 is the identifier after "is" and an optional type token, so "x is Foo f" captures f
	 * and "x is string s" captures s.
	 */
	private static final TokenPattern IS_CAST_CHECK_PATTERN = new TokenPattern()
			.sequence(ETokenType.IS)
			.optional(EnumSet.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD))
			.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0);

	/**
	 * Matches a parenthesised keyword or dotted type followed by one identifier in group 0, such
	 * as "(Foo) f" or "(System.Foo) f". It is used with a full match, so the statement may hold
	 * nothing else.
	 */
	private static final TokenPattern LAMBDA_CAST_PATTERN = new TokenPattern()
			.sequence(ETokenType.LPAREN)
			.alternative(ETokenType.ETokenClass.KEYWORD,
					new TokenPattern().sequence(ETokenType.ETokenClass.IDENTIFIER).repeated(ETokenType.DOT,
							ETokenType.ETokenClass.IDENTIFIER))
			.sequence(ETokenType.RPAREN)
			.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();

		List<TokenPatternMatch> matches = IS_CAST_CHECK_PATTERN.findAll(tokens);
		if (!matches.isEmpty()) {
			return matchesIsCast(matches, variable, tokens);
		}

		// Only the match's existence matters here; the lambda check runs again on the entity
		// tokens.
		TokenPatternMatch lambdaCastMatch = LAMBDA_CAST_PATTERN.matchFully(tokens);
		if (lambdaCastMatch != null) {
			return matchesLambdaCast(variable, element, tokens);
		}

		return false;
	}

	private static boolean matchesLambdaCast(String variable, TokenElementInfo element, List<IToken> tokens) {
		Predicate<ShallowEntity> matchesCurrentTokens = entity -> {
			List<IToken> entityTokens = entity.ownStartTokens();
			// The size and pattern checks reject most entities cheaply before the full token-list
			// comparison.
			if (entityTokens.size() == tokens.size() && LAMBDA_CAST_PATTERN.matchFully(entityTokens) != null) {
				return tokens.equals(entityTokens);
			}
			return false;
		};

		List<ShallowEntity> matchingEntities = ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(
				element.getShallowEntitiesWithPreprocessorTokens(), matchesCurrentTokens);

		// Zero or several matching entities are treated as ambiguous and not filtered. With
		// exactly one, its parent must be a lambda whose first start token is the variable, as in
		// "f => (Foo) f".
		if (matchingEntities.size() == 1) {
			ShallowEntity currentEntity = matchingEntities.get(0);
			ShallowEntity parentEntity = currentEntity.getParent();

			return parentEntity != null && parentEntity.getSubtype().equals("lambda") &&
					parentEntity.ownStartTokens().size() > 0 &&
					parentEntity.ownStartTokens().get(0).getText().equals(variable);
		}
		return false;
	}

	private static boolean matchesIsCast(List<TokenPatternMatch> matches, String variable, List<IToken> tokens) {
		for (TokenPatternMatch match : matches) {
			// Only the first match binding the variable decides; its bound identifier's position
			// is where the later-use check starts.
			if (!match.groupString(0).equals(variable)) {
				continue;
			}

			return FalsePositiveFilterUtils.isVariableUsedInStatementAfterward(tokens, variable, match.groupIndices(0).get(0));
		}
		return false;
	}

}

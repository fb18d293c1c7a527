/*
 * Filters a finding when the variable carries an `__attribute__((unused))` or
 * `__attribute__((maybe_unused))` annotation in the preprocessed file tokens. A statement
 * containing a semicolon is handled as a variable declaration and is searched before the
 * statement, just after its first token, and around the variable. Any other statement is handled
 * as a function header and is searched within the variable's own parameter. Every search matches
 * the six-token attribute template and then checks the identifier inside it.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filters out C and C++ findings where the used variable is annotated with an unused annotation.
 */
public class ParameterUnusedAttributeFilter implements IFalsePositiveFilter {
	/**
	 * The annotation template for finding the __attribute__
	 * e.g. __attribute__((unused))
	 */
	public static final ETokenType[] CPP_ANNOTATION_TEMPLATE = new ETokenType[]{ETokenType.ATTRIBUTE,
			ETokenType.LPAREN, ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN, ETokenType.RPAREN};
	/**
	 * The identifier inside the double parentheses must equal one of these names exactly.
	 */
	private static final Set<String> UNUSED_ANNOTATIONS = Set.of("unused", "maybe_unused");

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo element) {
		// If the controlflow graph has no entities, we are analyzing the global scope.
		// That means we cant have any parameters, thus we don't have to check for and don't have to filter anything.
		if (controlFlowGraph.getEntities().isEmpty()) {
			return false;
		}
		List<IToken> statementTokens = statement.getTokens();
		// Only the first token whose text equals the variable is used, and a statement without one
		// is never filtered.
		IToken variableToken = statementTokens.stream().filter(token -> token.getText().equals(variable)).findFirst()
				.orElse(null);
		if (variableToken == null) {
			return false;
		}

		List<IToken> preprocessedFileTokens = element.getPreprocessedTokens();
		// A semicolon marks a declaration statement. Without one, the node is taken to be the
		// header that holds the parameters.
		if (TokenStreamUtils.contains(statementTokens, ETokenType.SEMICOLON)) {
			return isVariableAnnotated(preprocessedFileTokens, variableToken, statementTokens.get(0));
		} else {
			return isParameterAnnotated(preprocessedFileTokens, variableToken);
		}
	}

	private static boolean isVariableAnnotated(List<IToken> preprocessedFileTokens,
											   IToken variableToken, IToken statementStartToken) {

		// The statement's first token is mapped into the preprocessed stream by its offset.
		int statementStartIndex = TokenStreamUtils.indexOfByOffset(preprocessedFileTokens,
				statementStartToken.getOffset());
		// First check: the six tokens right before the statement, as in `__attribute__((unused))
		// int x;`. The bound keeps the subList start from going negative.
		if (statementStartIndex >= CPP_ANNOTATION_TEMPLATE.length && containsUnusedAnnotation(
				preprocessedFileTokens.subList(statementStartIndex - CPP_ANNOTATION_TEMPLATE.length,
						statementStartIndex))) {
			return true;
		}

		// Second check: the six tokens right after the statement's first token, as in `int
		// __attribute__((unused)) x;`. The bound keeps the subList end inside the stream.
		if (statementStartIndex + CPP_ANNOTATION_TEMPLATE.length + 1 <= preprocessedFileTokens.size()
				&& containsUnusedAnnotation(
				preprocessedFileTokens.subList(statementStartIndex + 1,
						statementStartIndex + 1 + CPP_ANNOTATION_TEMPLATE.length))) {
			return true;
		}

		// Last check: the tokens around the variable, bounded by the comma and semicolon sets
		// passed to tokensAround. This examines one declarator of a comma-separated declaration,
		// including an attribute placed after the name.
		int statementStop = TokenStreamUtils.indexOfByOffset(preprocessedFileTokens, variableToken.getOffset());
		List<IToken> variableTokens = TokenStreamUtils.tokensAround(preprocessedFileTokens, statementStop,
				EnumSet.of(ETokenType.COMMA, variableToken.getType()),
				EnumSet.of(ETokenType.COMMA, ETokenType.SEMICOLON));
		return containsUnusedAnnotation(variableTokens);
	}

	private static boolean isParameterAnnotated(List<IToken> preprocessedFileTokens, IToken variableToken) {
		int variableIndex = preprocessedFileTokens.indexOf(variableToken);
		List<IToken> parameterTokens = getMethodParameterTokens(preprocessedFileTokens, variableIndex);
		return containsUnusedAnnotation(parameterTokens);
	}

	private static boolean containsUnusedAnnotation(List<IToken> parameterTokens) {
		// The ATTRIBUTE type is checked again at each match. The identifier is read three tokens
		// later, which is where `unused` sits in `__attribute__ ( ( unused ) )`.
		List<Integer> startingIndices = TokenStreamUtils
				.allStartingIndicesOfTypeSequence(parameterTokens, 0, parameterTokens.size(),
						CPP_ANNOTATION_TEMPLATE);
		for (Integer startingIndex : startingIndices) {
			if (parameterTokens.get(startingIndex).getType() == ETokenType.ATTRIBUTE
					&& UNUSED_ANNOTATIONS.contains(parameterTokens.get(startingIndex + 3).getText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks back from the variable to the matching comma or LPAREN and steps past it. It then
	 * walks forward to the matching comma or RPAREN, which yields one parameter's tokens. Example:
	 * in `void f(int a, int __attribute__((unused)) b)` with the index at `b`, the result runs
	 * from the token after the comma up to the closing parenthesis. If either search fails, the
	 * empty list is returned, and it contains no annotation.
	 */
	private static List<IToken> getMethodParameterTokens(List<IToken> tokens, int startTokenIndex) {
		int openingIndex = TokenStreamUtils
				.findMatchingOpeningToken(tokens, startTokenIndex, EnumSet.of(ETokenType.COMMA, ETokenType.LPAREN),
						EnumSet.of(ETokenType.RPAREN));
		if (openingIndex == -1) {
			return CollectionUtils.emptyList();
		}
		openingIndex += 1;
		int closingIndex = TokenStreamUtils
				.findMatchingClosingToken(tokens, openingIndex, EnumSet.of(ETokenType.LPAREN),
						EnumSet.of(ETokenType.COMMA, ETokenType.RPAREN));
		if (closingIndex == -1) {
			return CollectionUtils.emptyList();
		}
		return tokens.subList(openingIndex, closingIndex);
	}
}

package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.sourcecode.util.SourceCodeMessageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** General methods useful for formulating heuristics. */
public final class DefUseHeuristicUtils {

	/**
	 * Skips to the next comma on the current nesting level or the end of the token stream, whichever comes first. The
	 * comma (if any) is consumed.
	 */
	public static void skipToNextCommaOrEnd(TokenStreamParser parser) {
		// Tokens between a listed opener and its closer are nested, so a comma inside "f(a, b)" or
		// "Map<K, V>" does not end the current parameter.
		if (!parser.skipToFirstTopLevel(EnumSet.of(ETokenType.COMMA),
				Arrays.asList(ETokenType.LPAREN, ETokenType.LT, ETokenType.LBRACK, ETokenType.LBRACE),
				Arrays.asList(ETokenType.RPAREN, ETokenType.GT, ETokenType.RBRACK, ETokenType.RBRACE))) {
			// No top-level comma was found, so everything left is consumed and the parser ends up
			// at the end of the stream.
			parser.consumeAnyOf(EnumSet.allOf(ETokenType.class));
		}
		// After the skip the parser stands on the comma or at the end, so zero or one comma is
		// consumed and a trailing comma is never needed.
		parser.consumeOneOrZeroOf(EnumSet.of(ETokenType.COMMA));
	}

	/**
	 * The message covers every token from the start of the failed parameter to the end of the
	 * stream, not just the offending one.
	 */
	public static String createParameterListParsingErrorMessage(int startIndexOfParameter, TokenStreamParser parser,
			String type, ShallowEntity methodEntity) {
		List<IToken> tokensOfCurrentParameter = parser.getTokens()
				.subList(startIndexOfParameter, parser.getTokens().size());
		return SourceCodeMessageUtils
				.createMessage("Expected an identifier after type " + type + " in the parameter list of method '"
						+ methodEntity + "', not " + parser.currentType(), tokensOfCurrentParameter, methodEntity);
	}

	/**
	 * Checks if the token list consists of one token of the given token class. If the token list starts with a
	 * multiplication operator '*', this operator will be ignored. This can be used to check for identifiers or literals
	 * as components of more complex expressions.
	 * <p>
	 * In the case of a multiplication operator, we simply ignore it. We do not want to fully support pointers and pure
	 * code without any pre-processor instructions where (a * b) could be a pointer does not need to be handled.
	 *
	 * @return the text of the one token in the token list if the given token class matches, <code>null</code>
	 *         otherwise.
	 */
	public static String extractSingleTokenText(List<IToken> tokens, ETokenType.ETokenClass klass) {
		// Only a single leading '*' is dropped; "**p" keeps one '*' and then fails the size check.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.MULT)) {
			tokens = tokens.subList(1, tokens.size());
		}
		// An empty list, or one that held only '*', also returns null here.
		if (tokens.size() != 1) {
			return null;
		}
		IToken token = tokens.get(0);
		if (token.getType().getTokenClass() != klass) {
			return null;
		}
		return token.getText();
	}

	/**
	 * Creates a copy of the given token list, removing any extra parentheses around the first identifier in an
	 * assignment operation. This is necessary to catch cases like
	 * 
	 * <pre>
	 * (a) = 3;
	 * </pre>
	 *
	 * which should be treated as assigning to {@code a}. Since none of our heuristics need to take expressions like
	 * {@code (a * b) = 42;} into account (which cannot compile), we ignore parentheses other than around the first
	 * token in the given list.
	 */
	public static List<IToken> cloneWithoutParenthesesAroundAssignedVar(List<IToken> tokens) {
		// Only the shape "( identifier ) =" at the very start is rewritten; any other list,
		// including one shorter than four tokens, is returned as the same instance.
		if (!TokenStreamUtils.startsWith(tokens, ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN,
				CLikeDefUseHeuristicBase.ASSIGNMENT_OPERATOR)) {
			return tokens;
		}
		// For "(a) = 3;" the tail from index 3 is "= 3;", and putting token 1 in front of it gives
		// "a = 3;".
		List<IToken> assignmentStmtWithoutParens = new ArrayList<>(tokens.subList(3, tokens.size()));
		assignmentStmtWithoutParens.add(0, tokens.get(1));
		// The rewritten list is unmodifiable, while the list returned unchanged keeps whatever
		// mutability the caller passed in.
		return CollectionUtils.asUnmodifiable(assignmentStmtWithoutParens);
	}

	private DefUseHeuristicUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}

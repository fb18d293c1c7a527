package com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp;

import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Set;

/**
 * Matches C/C++ GCC statement expressions that contain a control-flow termination call.
 * <p>
 * GCC allows a compound statement inside parentheses to be used as an expression:
 *
 * <pre>
 * ({
 *     exit(1);
 * })
 * </pre>
 */
public class CppStatementExpressionTerminationMatcher implements IShallowEntityMatcher {

	/**
	 * Control-flow keyword tokens that disqualify a simple statement expression. A statement containing any of these is
	 * not matched, regardless of what follows.
	 */
	private static final Set<ETokenType> CONTROL_FLOW_KEYWORDS = Set.of(ETokenType.IF, ETokenType.ELSE, ETokenType.FOR,
			ETokenType.WHILE, ETokenType.DO, ETokenType.SWITCH, ETokenType.CASE, ETokenType.DEFAULT, ETokenType.GOTO,
			ETokenType.BREAK, ETokenType.CONTINUE);

	/**
	 * Token types that may immediately precede the termination call. A semicolon covers a preceding statement; a
	 * left-brace covers a termination call that is the first statement of the block.
	 */
	private static final Set<ETokenType> STATEMENT_BOUNDARY_TOKENS = Set.of(ETokenType.SEMICOLON,
			ETokenType.LBRACE);

	/** Matches a termination call that is preceded by a statement boundary. */
	private static final TokenPattern STANDALONE_TERMINATION_STATEMENT = TokenPattern.of()
			.sequence(STATEMENT_BOUNDARY_TOKENS)
			.sequence(terminationCallPattern());

	@Override
	public boolean matches(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return false;
		}

		// Only own start tokens are checked, so a termination call nested in a child entity is not
		// seen here.
		List<IToken> tokens = entity.ownStartTokens();
		if (!isStatementExpression(tokens)) {
			return false;
		}

		// Bail out immediately if any control-flow keyword is present: the
		// statement must be a simple combination of plain expression terms only.
		if (TokenStreamUtils.containsAny(tokens, CONTROL_FLOW_KEYWORDS)) {
			return false;
		}

		// The call must follow a semicolon or an opening brace, so "({ exit(1); })" matches while
		// a call used as an argument, as in "({ f(exit(1)); })", does not.
		return STANDALONE_TERMINATION_STATEMENT.findFirstMatch(tokens) != null;
	}

	/**
	 * Returns true when the entity tokens represent the START of a statement-expression: a {@code (} immediately followed
	 * by a <code>{</code>. Non-empty requirement is implied since we need at least two tokens.
	 */
	private static boolean isStatementExpression(List<IToken> tokens) {
		// At least two tokens are needed, so an empty or one-token statement never matches.
		return tokens.size() >= 2
				&& tokens.get(0).getType() == ETokenType.LPAREN
				&& tokens.get(1).getType() == ETokenType.LBRACE;
	}

	/**
	 * Builds a token pattern that matches a termination call such as {@code exit(} or {@code std::exit(}.
	 * <p>
	 * The optional {@code std::} qualifier handles the C++ standard library wrappers like {@code std::quick_exit}.
	 */
	static TokenPattern terminationCallPattern() {
		// This pattern is also used alone by the heuristic, so changes apply to plain statements
		// as well as to statement expressions.
		return TokenPattern.of()
				// Optional std:: qualifier (e.g. std::exit, std::quick_exit)
				.optional(TokenPattern.text("std"), ETokenType.SCOPE)
				.alternative(TokenPattern.text("exit"), TokenPattern.text("abort"),
						TokenPattern.text("terminate"), TokenPattern.text("quick_exit"),
						TokenPattern.text("_Exit"), TokenPattern.text("__builtin_trap"))
				.sequence(ETokenType.LPAREN);
	}

	@Override
	public String toString() {
		// A fixed name keeps matcher output readable wherever matchers are printed.
		return "CppStatementExpressionTerminationMatcher";
	}
}

package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.OptionalInt;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filters assignments (e.g. {@code a = 7}) if {@code a} is read later in the same statement, after the assignment
 * expression has ended.
 * <p>
 * For example in {@code foo(a = 7, a)} the value assigned to {@code a} is read by the second argument, which is why we
 * should not report this.
 */
public class ReadAfterAssignmentDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Group 0 holds the assigned identifier, group 1 the tokens up to the end of the assigned
	 * expression.
	 */
	private static final int ASSIGNED_VARIABLE_GROUP = 0;
	private static final int ASSIGNMENT_END_GROUP = 1;

	/**
	 * Matches the end of an expression: the first token that is <i>either</i> a comma or a right parenthesis
	 * after which any balanced parentheses have ended.
	 * <p>
	 * For example in {@code a = 7 * b++, c = 2}, this pattern would match from {@code * b++} onwards up to the
	 * comma.
	 */
	private static TokenPattern createSubExpressionEndPattern() {
		// The pattern refers to itself, so a plain toString would recurse without end.
		TokenPattern recursiveSubExpressionEndPattern = new TokenPattern() {
			// By using an identity hash instead of toString, this pattern itself does not get recursively added
			// to the string, while the super pattern is still included multiple times.
			private final String identityHash = Integer.toString(System.identityHashCode(this));
			// The flag is per thread, so concurrent toString calls on the shared static pattern do
			// not see each other's state.
			private final ThreadLocal<Boolean> inToString = ThreadLocal.withInitial(() -> false);

			@Override
			public String toString() {
				if (inToString.get()) {
					return "<recursive: " + this.identityHash + ">";
				}
				inToString.set(true);
				try {
					return "(" + this.identityHash + ") " + super.toString();
				} finally {
					// Cleared in finally so an exception cannot leave the flag set and turn later
					// calls into the short form.
					inToString.remove();
				}
			}
		};
		return recursiveSubExpressionEndPattern
				// skip anything that isn't part of the delimiter pattern
				.skipUntil(ETokenType.ETokenClass.DELIMITER)
				// recursive pattern
				.alternative(
						// base case: comma or closing parenthesis means expression has ended
						ETokenType.COMMA,
						ETokenType.RPAREN,
						// step: optional nested expression followed by delimiter, followed by another top level expression
						new TokenPattern()
								.alternative(
										// allow for nested parentheses for default paramters (e.g. "foo = Bar(42), bar")
										new TokenPattern().alternative(
												new TokenPattern().skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false),
												new TokenPattern().skipNested(ETokenType.LBRACE, ETokenType.RBRACE, false),
												new TokenPattern().skipNested(ETokenType.LBRACK, ETokenType.RBRACK, false)),
										// allow for non-nested default parameters (e.g. "foo = 42, bar")
										ETokenType.ETokenClass.DELIMITER
								)
								// using the pattern here recursively enforces that the next token is either after a
								// deeper term (into the nested parens) or at the same recursive level (simple delimiter)
								//
								// since all alternatives of the repetition before have to end at a delimiter level,
								// the end of this pattern describes a point on the same level as the start of
								// the repeat pattern, which makes this work recursively.
								.sequence(recursiveSubExpressionEndPattern)
				);
	}

	/**
	 * A leading delimiter is required, so an assignment at the very start of the token list is not
	 * matched.
	 */
	private static final TokenPattern ASSIGNMENT_PATTERN = new TokenPattern()
			.sequence(ETokenType.ETokenClass.DELIMITER)
			.sequence(ETokenType.IDENTIFIER).group(ASSIGNED_VARIABLE_GROUP)
			.sequence(ETokenType.EQ)
			.sequence(createSubExpressionEndPattern()).group(ASSIGNMENT_END_GROUP);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		List<IToken> tokens = statement.getTokens();

		for (TokenPatternMatch match : ASSIGNMENT_PATTERN.findAll(tokens)) {
			if (match.groupString(ASSIGNED_VARIABLE_GROUP).equals(variable)) {
				// Without end indices the rest is taken as empty, so the statement is not filtered
				// by that match.
				int assignmentExpressionEndIndex = getAssignmentExpressionEndIndex(match).orElseGet(tokens::size);
				List<IToken> afterAssignmentTokens = CollectionUtils.subListFrom(tokens, assignmentExpressionEndIndex);

				if (isVariableUsedInTokens(variable, afterAssignmentTokens)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean isVariableUsedInTokens(String variable, List<IToken> tokens) {
		// Only identifier tokens with the exact name count; an equal name on a member, e.g. `b.a`,
		// is also taken as a read.
		return tokens.stream().anyMatch(token -> token.getType() == ETokenType.IDENTIFIER && variable.equals(token.getText()));
	}

	private static OptionalInt getAssignmentExpressionEndIndex(TokenPatternMatch match) {
		// The largest index in the end group marks where the assignment expression stops; reading
		// starts there.
		return match.groupIndices(ASSIGNMENT_END_GROUP).stream().mapToInt(i -> i).max();
	}
}

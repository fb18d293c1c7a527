package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@Check(id = "cqse-arithmetic-operation-on-text-literal", languages = { ELanguage.ABAP })
public class ArithmeticOperationOnTextLiteralCheck extends CheckImplementationBase {

	/** The name of this check. */
	private static final String CHECK_NAME = "Arithmetic operation on text literal";

	/** Pattern for numeric string literals */
	private static final Pattern NUMERIC_STRING_LITERAL_PATTERN = Pattern
			.compile("['`]([-+]?(\\d+|\\d*\\.\\d+)|(\\d+|\\d*\\.\\d+)[-+])['`]");

	/** Pattern for text symbols */
	private static final Pattern TEXT_SYMBOL_PATTERN = Pattern.compile("TEXT-\\w\\w\\w", Pattern.CASE_INSENSITIVE);

	/** Pattern for the end of text literals joined with a text symbol */
	private static final Pattern JOINED_TEXT_SYMBOL_END_PATTERN = Pattern.compile("'\\(\\w\\w\\w\\)");

	/** Matcher for the operators in an arithmetic operation */
	private static final ITokenMatcher ARITHMETIC_OPERATORS = ITokenMatcher.anyOfType(ETokenType.PLUS, ETokenType.MINUS,
			ETokenType.MULT, ETokenType.DIV, ETokenType.INTEGER_DIV, ETokenType.MOD, ETokenType.EXPONENTIATION);

	/** Set of token types for text literals (CHARACTER_LITERAL, STRING_LITERAL) */
	private static final EnumSet<ETokenType> CHARACTER_LITERAL_TYPES = EnumSet.of(ETokenType.CHARACTER_LITERAL,
			ETokenType.STRING_LITERAL);

	/** Option which decides if numeric character literals are ignored */
	@CheckOption(name = CHECK_NAME + " - ignore numeric literals", description = "Ignores character literals which only contain numeric values.")
	private boolean ignoreNumberLiteals = true;

	/** The token list of the analyzed file. */
	private List<IToken> tokens;

	/** Contains all tokens for which a finding was created. */
	private final Set<IToken> tokensWithFinding = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Tokens come from the filtered, preprocessed view, so their offsets are read against the
		// filtered text content in isEndOfJoinedTextLiteral.
		tokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		// Comments are dropped so that the neighbour of an operator is always a code token;
		// otherwise a comment between operand and operator would hide the literal.
		tokens = tokens.stream().filter(t -> !TokenUtils.isCommentToken(t)).collect(Collectors.toList());

		List<Integer> arithmeticOperatorTokens = TokenStreamUtils.findAll(tokens, ARITHMETIC_OPERATORS);

		for (int operatorIndex : arithmeticOperatorTokens) {

			// A slash after WRITE or ULINE and an asterisk after -> are not arithmetic, so neither
			// operand is examined for them.
			if (isNewLineSlash(operatorIndex) || isAsteriskInDereferenceOperator(operatorIndex)) {
				continue;
			}

			int tokenBeforeIndex = operatorIndex - 1;
			// For a literal joined with a text symbol, as in 'abc'(001), the operator follows the
			// closing parenthesis; stepping back three tokens lands on the literal itself.
			if (isEndOfJoinedTextLiteral(tokenBeforeIndex)) {
				tokenBeforeIndex -= 3;
			}

			createFindingIfTextLiteral(tokenBeforeIndex);
			createFindingIfTextLiteral(operatorIndex + 1);
		}
	}

	/**
	 * Checks if the token given by the token index is the end of a text literal joined with a text symbol, as described by {@link #JOINED_TEXT_SYMBOL_END_PATTERN}
	 *
	 * @param tokenIndex
	 *            the token index of the token to check.
	 * @return {@code true} if the token is the end token of a text literal joined with a text symbol.
	 */
	private boolean isEndOfJoinedTextLiteral(int tokenIndex) throws CheckException {
		// The index guard keeps tokenIndex - 3 in range; only a closing parenthesis preceded three
		// tokens earlier by a text literal can be such a join.
		if (tokenIndex >= 3 && tokens.get(tokenIndex).getType() == ETokenType.RPAREN
				&& CHARACTER_LITERAL_TYPES.contains(tokens.get(tokenIndex - 3).getType())) {
			// The substring runs from one character before the symbol token to one after the
			// parenthesis, so the closing quote of the literal is included and must sit directly
			// before the parenthesis, with no blank, for the pattern to match.
			String joinedEndText = context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT).substring(tokens.get(tokenIndex - 2).getOffset() - 1,
					tokens.get(tokenIndex).getEndOffset() + 1);
			return JOINED_TEXT_SYMBOL_END_PATTERN.matcher(joinedEndText).matches();
		}
		return false;
	}

	/**
	 * Decides if the token is of type {@link ETokenType#STRING_LITERAL} or {@link ETokenType#CHARACTER_LITERAL} or a text symbol, is not an ignored numeric
	 * string literal and a finding for the token was not created yet. If all conditions are satisfied a finding is created, otherwise the method returns
	 * without further action
	 *
	 * @param tokenIndex
	 *            the token index of the token to check.
	 */
	private void createFindingIfTextLiteral(final int tokenIndex) throws CheckException {
		// The left operand of the first token, or the right operand of the last one, falls outside
		// the list and is ignored.
		if (tokenIndex < 0 || tokenIndex >= tokens.size()) {
			return;
		}

		IToken token = tokens.get(tokenIndex);

		// A literal between two operators, as in 1 + 'a' + 2, is reached twice; the set keeps it
		// to one finding.
		if (tokensWithFinding.contains(token)) {
			return;
		}

		String tokenText = token.getText();

		// Text symbols such as TEXT-001 are scanned as other token types, so they are recognised
		// by their text instead.
		if (!CHARACTER_LITERAL_TYPES.contains(token.getType()) && !TEXT_SYMBOL_PATTERN.matcher(tokenText).matches()) {
			return;
		}

		// With the option on, literals like '12', '-3.5' or '7-' are skipped, since the pattern
		// accepts a leading or trailing sign and an optional decimal part.
		if (ignoreNumberLiteals && NUMERIC_STRING_LITERAL_PATTERN.matcher(tokenText).matches()) {
			return;
		}

		buildFinding("Arithmetic operation on text literal `` " + token.getText() + " ``", buildLocation().forToken(token)).createAndStore();

		tokensWithFinding.add(token);
	}

	/**
	 * Detects a slash representing the instruction to write a new line (after WRITE or ULINE).
	 */
	private boolean isNewLineSlash(int operatorTokenIndex) {
		if (operatorTokenIndex >= 1 && tokens.get(operatorTokenIndex).getType() == ETokenType.DIV) {
			int keywordTokenIndex = operatorTokenIndex - 1;
			// Allows WRITE /, WRITE AT / and WRITE: / by skipping one AT or colon token before
			// looking for the keyword.
			if (keywordTokenIndex >= 1 && (tokens.get(keywordTokenIndex).getType() == ETokenType.AT || tokens.get(keywordTokenIndex).getType() == ETokenType.COLON)) {
				keywordTokenIndex--;
			}
			return EnumSet.of(ETokenType.WRITE, ETokenType.ULINE).contains(tokens.get(keywordTokenIndex).getType());
		}
		return false;
	}

	/** Detects asterisk that is used as a dereference operator. */
	private boolean isAsteriskInDereferenceOperator(int operatorTokenIndex) {
		if (operatorTokenIndex >= 1 && tokens.get(operatorTokenIndex).getType() == ETokenType.MULT) {
			// In ref->* the asterisk dereferences a reference and has no operands to check.
			return tokens.get(operatorTokenIndex - 1).getType() == ETokenType.ARROW;
		}
		return false;
	}
}

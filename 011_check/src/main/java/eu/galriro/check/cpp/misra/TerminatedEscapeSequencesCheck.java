package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Check for escape sequences that are not terminated in the string literal.
 *
 * <p>
 * checkID: cqse-terminated-escape-sequences
 *
 */
@Check(id = "cqse-terminated-escape-sequences", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C}, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class TerminatedEscapeSequencesCheck extends TokenFilterCheckBase {

	// Raw string delimiters longer than this many characters make the literal be treated as
	// non-raw.
	private static final int MAX_DELIMITER_LENGTH = 16;

	private static final EnumSet<ETokenType> CHECKED_TOKENTYPES = EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL);

	// An escape that is not itself preceded by a backslash, followed by a character that is
	// neither a quote nor a backslash. Octal takes at most three digits and hex is possessive, so
	// in "\x41g" the sequence \x41 is followed by g and matches.
	private static final Pattern UNTERMINATED_OCTAL_OR_HEXADECIMAL_SEQUENCE = Pattern
			.compile("(?<!\\\\)(\\\\[0-7]{1,3}+|\\\\x[0-9a-fA-F]++|\\\\u[0-9a-fA-F]{4}+|\\\\U[0-9a-fA-F]{8})[^'\"\\\\]");

	// Must match the whole token text, so the optional encoding prefix and R have to start the
	// literal.
	private static final Pattern PREFIX_SEQUENCE = Pattern.compile("(L|U|u|u8)?R.*");

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(IToken token) {
		// Only called for invalid tokens, where isValidToken has shown a match exists, so get()
		// does not throw.
		return "`" + getFirstNonterminatedOctalOrHexadecimalEscapeSequence(token).get()
				+ "` is expected to be terminated by another escape sequence or the end of the literal";
	}

	/**
	 * Returns the first escape sequence in the token (if any) that is followed by a
	 * character which is neither a quote nor the start of another escape sequence.
	 */
	private static Optional<String> getFirstNonterminatedOctalOrHexadecimalEscapeSequence(IToken token) {
		Matcher matcher = UNTERMINATED_OCTAL_OR_HEXADECIMAL_SEQUENCE.matcher(token.getText());
		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}

		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isValidToken(IToken token) {
		// Tokens other than string and character literals are never reported.
		if (!CHECKED_TOKENTYPES.contains(token.getType())) {
			return true;
		}

		// octal and hexadecimal escape sequences are not interpreted in raw strings
		if (isRawString(token.getText())) {
			return true;
		}

		return !getFirstNonterminatedOctalOrHexadecimalEscapeSequence(token).isPresent();
	}

	/**
	 * Checks that the prefix is valid in order for the given string to be raw.
	 */
	private static boolean isRawString(String tokenText) {
		Matcher prefixMatcher = PREFIX_SEQUENCE.matcher(tokenText);
		if (prefixMatcher.matches()) {
			int index = tokenText.indexOf("\"");
			// Assumes the last character is the closing quote; the body begins after the first
			// quote.
			String body = tokenText.substring(index + 1, tokenText.length() - 1);
			String delimiter = StringUtils.getFirstPart(body, "(");
			// For R"ab(...)ab" the delimiter is "ab", length 2, so the token counts as raw.
			return delimiter.length() <= MAX_DELIMITER_LENGTH;
		}

		return false;
	}

}

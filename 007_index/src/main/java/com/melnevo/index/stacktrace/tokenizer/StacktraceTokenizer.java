package com.melnevo.index.stacktrace.tokenizer;

import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * {@link StacktraceTokenizer}. A {@link StacktraceTokenizer} tokenizes
 * stacktrace strings into single stacktrace tokens of known types.
 */
public class StacktraceTokenizer {

	/**
	 * Checked exception so callers must handle input lines that no configured token type matches.
	 */
	public static class StacktraceTokenizerException extends Exception {
		private static final long serialVersionUID = 1L;

		private StacktraceTokenizerException(String message) {
			super(message);
		}
	}

	/**
	 * Any run of CR and LF counts as one break, so blank lines between entries produce no empty
	 * candidates.
	 */
	private static final String TOKEN_DELIMITER = "[\r\n]+";

	/** The supported tokens. */
	private final EnumSet<EStacktraceTokenType> tokenTypes;

	public StacktraceTokenizer(EnumSet<EStacktraceTokenType> tokenTypes) {
		this.tokenTypes = tokenTypes;
	}

	/**
	 * Extracts a list of token strings from a given stacktrace string.
	 * <p>
	 * <b>Note:</b> Even if multiple inner exceptions are contained inside a
	 * stacktrace, the stacktrace is parsed line by line and no stacktrace
	 * representation is build.
	 * </p>
	 *
	 * @param stacktraceString stacktrace string
	 */
	private static List<String> extractTokenCandidates(String stacktraceString) {
		// Lines are trimmed, which removes the tab before "at" so the frame patterns can start
		// with "at". A leading line break still yields one empty first candidate.
		return Pattern.compile(TOKEN_DELIMITER)
				.splitAsStream(stacktraceString)
				.map(String::trim)
				.collect(Collectors.toList());
	}

	/**
	 * Gets a list of {@link IStacktraceToken} instances which represent the
	 * given stacktrace.
	 *
	 * @param stacktraceString stacktrace string
	 * @return if succeeded list of stacktrace token instances.
	 * @throws StacktraceTokenizerException if one token could not be matched.
	 */
	public List<IStacktraceToken> getTokens(String stacktraceString) throws StacktraceTokenizerException {
		List<String> tokenCandidates = extractTokenCandidates(stacktraceString);
		List<IStacktraceToken> tokens = new ArrayList<>();

		for (String tokenCandidate : tokenCandidates) {
			boolean matchFound = false;

			// The first matching type wins. EnumSet iterates in declaration order, so the Java
			// types are tried before CS_EXCEPTION, whose pattern also fits many Java lines.
			for (EStacktraceTokenType currentTokenType : tokenTypes) {
				// The pattern is compiled again for every line and type pair. matches() requires
				// the whole trimmed line to fit the expression.
				Matcher matcher = Pattern.compile(currentTokenType.getRegularExpression()).matcher(tokenCandidate);
				if (matcher.matches()) {
					tokens.add(currentTokenType.getTokenCreationFunction().apply(matcher));
					matchFound = true;
					break;
				}
			}

			// One unmatched line aborts the whole stacktrace; there is no partial result.
			if (!matchFound) {
				throw new StacktraceTokenizerException("No matching token type found for \"" + tokenCandidate + "\".");
			}
		}

		return tokens;
	}

}

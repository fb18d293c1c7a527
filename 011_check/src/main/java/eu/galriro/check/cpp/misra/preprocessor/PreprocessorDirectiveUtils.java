/*
 * Extracts the command word of a preprocessor directive token, lowercased and prefixed with #.
 */
package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods relating to preprocessor directive tokens.
 */
public class PreprocessorDirectiveUtils {
	/**
	 * Allows whitespace before and after #; the command is the run of letters and digits that
	 * follows.
	 */
	private static final Pattern DIRECTIVE_PARSE_PATTERN = Pattern.compile("^\\s*#\\s*([a-zA-Z0-9]+)");

	/** Returns the directive's keyword. */
	public static Optional<String> getDirectiveCommand(IToken token) {
		Matcher matcher = DIRECTIVE_PARSE_PATTERN.matcher(token.getText());
		if (!matcher.find()) {
			return Optional.empty();
		}

		// For example, "  # IfDef X" yields "#ifdef"; text not starting this way yields an empty
		// result.
		return Optional.of("#" + matcher.group(1).toLowerCase());
	}
}

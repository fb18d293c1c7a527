package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

@Check(id = "cqse-forbidden-sequences-in-include", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C, },
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenSequencesInIncludeCheck extends TokenFilterCheckBase {

	// Only include tokens are examined; every other token type counts as valid.
	private static final EnumSet<ETokenType> CHECKED_TOKENTYPES = EnumSet.of(ETokenType.PREPROCESSOR_INCLUDE);

	private static final List<String> FORBIDDEN_SEQUENCES = Arrays.asList("'", "\"", "\\", "/*", "//");

	@Override
	protected String getFindingMessage(IToken token) {
		String includeFileName = getIncludeFileName(token);

		// Sequences are listed in the order of FORBIDDEN_SEQUENCES, so a name a'b//c.h gives a
		// message beginning with `'`, `//`.
		String foundForbiddenSequences = FORBIDDEN_SEQUENCES.stream().filter(includeFileName::contains)
				.map(sequence -> "`" + sequence + "`").collect(Collectors.joining(", "));
		return foundForbiddenSequences + " should not be part of `" + token.getText() + "`";
	}

	private static String getIncludeFileName(IToken token) {
		// Splits where a character other than # or whitespace is followed by whitespace, i.e. at
		// the end of the directive word. For "# include <x.h>" the second part is "<x.h>", and
		// excluding # keeps the split off the space after a lone #.
		String[] parts = token.getText().split("[^#\\s]\\s+", 2);
		// A directive with nothing after its keyword yields one part and an empty name, which
		// contains no forbidden sequence.
		if (parts.length < 2) {
			return "";
		}

		String includeFileName = parts[1].trim();
		// Drops the first and last characters, the delimiters, so "<a\b.h>" becomes a\b.h.
		return includeFileName.substring(1, includeFileName.length() - 1);
	}

	private static boolean containsForbiddenSequences(String includeFileName) {
		return FORBIDDEN_SEQUENCES.stream().anyMatch(includeFileName::contains);
	}

	@Override
	protected boolean isValidToken(IToken token) {
		if (!CHECKED_TOKENTYPES.contains(token.getType())) {
			return true;
		}

		return !containsForbiddenSequences(getIncludeFileName(token));
	}
}

package eu.galriro.check.framework.preprocessor.abap;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Preprocessor for ABAP that resolves chain statements ("Kettensaetze"): a statement "PREFIX: part1,
 * part2, part3." is replaced by the statements "PREFIX part1. PREFIX part2. PREFIX part3.". The
 * terminating '.' of all but the last statement is created from the separating comma. The prefix
 * tokens repeated for the second and later statements are {@link ChainPrefixToken}s with the
 * positions of the original prefix, which {@link #isGeneratedFromAbapKettensatzStatement(List)}
 * detects.
 */
public class AbapPreprocessor implements IPreprocessor {

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens.size());
		int statementStart = 0;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.DOT || i == tokens.size() - 1) {
				resolveStatement(tokens.subList(statementStart, i + 1), result);
				statementStart = i + 1;
			}
		}
		return result;
	}

	/** Adds the given statement (ending with '.' unless at the end of the file) to the result, resolving chains. */
	private static void resolveStatement(List<IToken> statement, List<IToken> result) {
		int colon = indexOfColon(statement);
		if (colon < 0) {
			result.addAll(statement);
			return;
		}
		result.addAll(statement.subList(0, colon));
		List<IToken> prefix = new ArrayList<>();
		for (IToken token : statement.subList(0, colon)) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				prefix.add(token);
			}
		}
		int nesting = 0;
		for (int i = colon + 1; i < statement.size(); i++) {
			IToken token = statement.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				nesting++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.RBRACK) && nesting > 0) {
				nesting--;
			} else if (type == ETokenType.COLON && nesting == 0) {
				// further colons in a chain statement are ignored, as by the ABAP compiler
				continue;
			} else if (type == ETokenType.COMMA && nesting == 0) {
				result.add(token.newToken(ETokenType.DOT, token.getOffset(), token.getLineNumber(), ".",
						token.getOriginId()));
				for (IToken prefixToken : prefix) {
					result.add(new ChainPrefixToken(prefixToken));
				}
				continue;
			}
			result.add(token);
		}
	}

	/** Returns the index of the first top-level colon of the statement (the chain colon) or -1. */
	private static int indexOfColon(List<IToken> statement) {
		for (int i = 0; i < statement.size(); i++) {
			if (statement.get(i).getType() == ETokenType.COLON) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns whether the given tokens (e.g. of a statement) contain prefix tokens repeated by the
	 * resolution of a chain statement, i.e. the statement is the second or a later statement
	 * created from a chain statement.
	 */
	public static boolean isGeneratedFromAbapKettensatzStatement(List<IToken> tokens) {
		for (IToken token : tokens) {
			if (token instanceof ChainPrefixToken) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A copy of a prefix token of a chain statement, repeated for the second and later statements
	 * created from the chain. It has the position of the original prefix token. Tokens derived from
	 * it stay chain prefix tokens.
	 */
	private static final class ChainPrefixToken extends Token {

		private static final long serialVersionUID = 1L;

		/** Creates a copy of the given prefix token. */
		private ChainPrefixToken(IToken prefixToken) {
			this(prefixToken.getType(), prefixToken.getOffset(), prefixToken.getLineNumber(), prefixToken.getText(),
					prefixToken.getOriginId(), prefixToken.getLanguage());
		}

		/** Constructor. */
		private ChainPrefixToken(ETokenType type, int offset, int lineNumber, String text, String originId,
				ELanguage language) {
			super(type, offset, lineNumber, text, originId, language);
		}

		/** {@inheritDoc} */
		@Override
		public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
			return new ChainPrefixToken(type, offset, lineNumber, text, originId, getLanguage());
		}
	}
}

package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.Token;

/**
 * A token created by a macro expansion. It has the type and text of the token in the expansion
 * result, but the offset, line number and origin of the macro call it stems from (the first token
 * of the outermost expanded call), so it can be mapped back to the unpreprocessed code. Tokens
 * derived from it via {@link #newToken(ETokenType, int, int, String, String)} stay macro tokens.
 */
/* package */ class MacroToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	/* package */ MacroToken(ETokenType type, int offset, int lineNumber, String text, String originId,
			ELanguage language) {
		super(type, offset, lineNumber, text, originId, language);
	}

	/** Creates a macro token for the given expanded token at the position of the given macro call token. */
	/* package */ static MacroToken atCall(IToken expandedToken, IToken callToken) {
		return new MacroToken(expandedToken.getType(), callToken.getOffset(), callToken.getLineNumber(),
				expandedToken.getText(), callToken.getOriginId(), expandedToken.getLanguage());
	}

	/** {@inheritDoc} */
	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new MacroToken(type, offset, lineNumber, text, originId, getLanguage());
	}
}

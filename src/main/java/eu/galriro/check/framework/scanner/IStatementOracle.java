package eu.galriro.check.framework.scanner;

import org.solmerio.lib.commons.collections.ILookahead;

/**
 * Decides which tokens end a statement of a language, e.g. for splitting a token stream into
 * statements.
 */
public interface IStatementOracle {

	/**
	 * Returns whether a token of the given type ends a statement. The lookahead gives the tokens
	 * after the current one: lookahead(0) is the current token, lookahead(1) the next one (null at
	 * the end of the stream).
	 */
	<E extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, E> lookahead)
			throws E;
}

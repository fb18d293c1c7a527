package eu.galriro.check.framework.shallowparser.languages.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.languages.clike.CLikeShallowParser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Shallow parser for C#. Besides the entities of {@link CLikeShallowParser} it knows the token
 * types that may serve as identifiers in C#.
 */
public class CsShallowParser extends CLikeShallowParser {

	/**
	 * The token types that are valid identifiers in C#: plain identifiers and the contextual
	 * keywords (such as "var", "get" or "value") that the scanner reports as keywords.
	 */
	public static final Set<ETokenType> VALID_IDENTIFIERS = Collections.unmodifiableSet(EnumSet.of(
			ETokenType.IDENTIFIER, ETokenType.VAR, ETokenType.ASYNC, ETokenType.AWAIT, ETokenType.DYNAMIC,
			ETokenType.YIELD, ETokenType.RECORD, ETokenType.WHEN, ETokenType.WHERE, ETokenType.GET, ETokenType.SET,
			ETokenType.VALUE, ETokenType.GLOBAL));

	/** Constructor. */
	public CsShallowParser() {
		super(ELanguage.CS);
	}
}

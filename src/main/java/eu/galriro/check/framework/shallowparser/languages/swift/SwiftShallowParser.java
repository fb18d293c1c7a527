package eu.galriro.check.framework.shallowparser.languages.swift;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Knowledge about Swift statements: they end at line ends unless the next line continues them. Swift is parsed by the
 * C-like shallow parser; this class holds the token types that continue a simple statement.
 */
public final class SwiftShallowParser {

	/**
	 * The token types that continue a simple statement when they start the next line (or follow a
	 * token that would otherwise end it): member access, binary and assignment operators and the
	 * parts of the conditional operator.
	 */
	public static final Set<ETokenType> CONTINUES_SIMPLE_STATEMENTS = Collections.unmodifiableSet(EnumSet.of(
			ETokenType.DOT, ETokenType.QUESTION, ETokenType.COLON, ETokenType.PLUS, ETokenType.MINUS,
			ETokenType.MULT, ETokenType.DIV, ETokenType.MOD, ETokenType.EQ, ETokenType.EQEQ, ETokenType.NOTEQ,
			ETokenType.LT, ETokenType.GT, ETokenType.LTEQ, ETokenType.GTEQ, ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.AND, ETokenType.OR, ETokenType.XOR, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.ARROW));

	/** Constructor. */
	private SwiftShallowParser() {
		// constants only
	}
}

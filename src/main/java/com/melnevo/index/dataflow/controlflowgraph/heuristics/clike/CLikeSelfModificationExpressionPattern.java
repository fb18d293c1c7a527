package com.melnevo.index.dataflow.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Patterns of C-like expressions that modify a variable based on its own value: increments, decrements and compound
 * assignments. The variable is in group 0.
 */
public final class CLikeSelfModificationExpressionPattern {

	/** Compound assignment operators. */
	private static final EnumSet<ETokenType> COMPOUND_ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ);

	/** A prefix increment or decrement, e.g. <code>++i</code>. */
	public static final TokenPattern PREFIX_SELF_MODIFICATION_PATTERN = new TokenPattern()
			.alternative(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS).sequence(ETokenType.IDENTIFIER).group(0)
			.notFollowedBy(EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO, ETokenType.LBRACK));

	/** A postfix increment or decrement, e.g. <code>i++</code>. */
	private static final TokenPattern POSTFIX_SELF_MODIFICATION_PATTERN = new TokenPattern()
			.notPrecededBy(EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO)).sequence(ETokenType.IDENTIFIER).group(0)
			.alternative(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	/** A compound assignment, e.g. <code>i += 2</code>. */
	private static final TokenPattern COMPOUND_ASSIGNMENT_PATTERN = new TokenPattern()
			.notPrecededBy(EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO)).sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(COMPOUND_ASSIGNMENT_OPERATORS);

	/** Any self modification: prefix or postfix increment or decrement, or compound assignment. */
	public static final TokenPattern SELF_MODIFICATION_PATTERN = new TokenPattern().alternative(
			PREFIX_SELF_MODIFICATION_PATTERN, POSTFIX_SELF_MODIFICATION_PATTERN, COMPOUND_ASSIGNMENT_PATTERN);

	private CLikeSelfModificationExpressionPattern() {
		throw new UtilsInstantiationNotSupportedException();
	}
}

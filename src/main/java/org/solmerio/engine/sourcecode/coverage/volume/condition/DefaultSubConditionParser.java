package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * Sub condition parser for the languages whose logical operators are scanned as {@link ETokenType#ANDAND},
 * {@link ETokenType#OROR} and {@link ETokenType#NOT} and whose expressions are grouped by parentheses: the
 * C-like languages (<code>&amp;&amp;</code>, <code>||</code>, <code>!</code>) and Python (<code>and</code>,
 * <code>or</code>, <code>not</code>).
 */
public class DefaultSubConditionParser extends SubConditionParserBase {

	@Override
	protected ETokenType getAndOperator() {
		return ETokenType.ANDAND;
	}

	@Override
	protected ETokenType getOrOperator() {
		return ETokenType.OROR;
	}

	@Override
	protected ETokenType getNegationOperator() {
		return ETokenType.NOT;
	}

	@Override
	protected ETokenType getOpeningBracketType() {
		return ETokenType.LPAREN;
	}

	@Override
	protected ETokenType getClosingBracketType() {
		return ETokenType.RPAREN;
	}
}

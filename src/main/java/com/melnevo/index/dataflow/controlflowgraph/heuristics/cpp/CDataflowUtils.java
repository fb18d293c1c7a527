package com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods and patterns for the data flow analysis of C and C++. */
public final class CDataflowUtils {

	/** Matches a null pointer value: <code>NULL</code>, <code>nullptr</code> or <code>(void *) 0</code>. */
	public static final TokenPattern NULL_VALUE_PATTERN = new TokenPattern().alternative(
			new TokenPattern().sequence(ETokenType.NULLPTR),
			new TokenPattern().sequence(ETokenType.NULL),
			new TokenPattern().sequence(TokenPattern.text("NULL")),
			new TokenPattern().sequence(ETokenType.LPAREN, ETokenType.VOID, ETokenType.MULT, ETokenType.RPAREN)
					.sequence(TokenPattern.text("0")));

	private CDataflowUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the variable is declared in the graph as a pointer or reference through which the pointed-to
	 * value may be changed, i.e. its declarator has a '*' or '&amp;' and the type before it is not const (as in
	 * <code>int *p</code> or <code>T * const p</code>, but not <code>const T *p</code>).
	 */
	public static boolean isPointerOrReferenceWithMutableValue(String variable, ControlFlowGraph cfg) {
		Optional<List<IToken>> declarationTokens = cfg.getDeclarationTokens(variable);
		if (declarationTokens.isEmpty()) {
			return false;
		}
		List<IToken> tokens = declarationTokens.get();
		int variableIndex = -1;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i).getText().equals(variable)) {
				variableIndex = i;
				break;
			}
		}
		if (variableIndex == -1) {
			return false;
		}
		int declarationStart = variableIndex;
		while (declarationStart > 0 && tokens.get(declarationStart - 1).getType() != ETokenType.COMMA
				&& tokens.get(declarationStart - 1).getType() != ETokenType.LPAREN
				&& tokens.get(declarationStart - 1).getType() != ETokenType.SEMICOLON) {
			declarationStart--;
		}
		int firstIndirection = -1;
		for (int i = declarationStart; i < variableIndex; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.MULT || type == ETokenType.AND || type == ETokenType.ANDAND) {
				firstIndirection = i;
				break;
			}
		}
		if (firstIndirection == -1) {
			return false;
		}
		for (int i = declarationStart; i < firstIndirection; i++) {
			if (tokens.get(i).getType() == ETokenType.CONST) {
				return false;
			}
		}
		return true;
	}
}

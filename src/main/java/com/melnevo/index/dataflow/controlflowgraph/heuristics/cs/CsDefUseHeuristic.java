package com.melnevo.index.dataflow.controlflowgraph.heuristics.cs;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;
import java.util.Set;

/**
 * The def-use heuristic of C#. Besides assignments, arguments passed with <code>out</code> are written and those
 * passed with <code>ref</code> are read and written; <code>out var x</code> and <code>is T x</code> define x. The
 * null-conditional member access (<code>?.</code>) does not dereference its target.
 */
public class CsDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Tokens after which an identifier is a member name, not a variable. */
	public static final Set<ETokenType> NOT_ALLOWED_BEFORE_IDENTIFIER = EnumSet.of(ETokenType.DOT,
			ETokenType.SAFECALL_OPERATOR, ETokenType.POINTERTO, ETokenType.SCOPE);

	/** Operators that dereference the variable before them. */
	public static final Set<ETokenType> DEREFERENCE_OPERATORS = EnumSet.of(ETokenType.DOT, ETokenType.LBRACK,
			ETokenType.POINTERTO);

	@Override
	protected Set<ETokenType> getMemberAccessOperators() {
		return NOT_ALLOWED_BEFORE_IDENTIFIER;
	}

	@Override
	protected Set<ETokenType> getDereferenceOperators() {
		return DEREFERENCE_OPERATORS;
	}
}

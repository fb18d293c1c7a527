package com.melnevo.index.dataflow.controlflowgraph.heuristics.java;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;
import java.util.Set;

/** The def-use heuristic of Java. */
public class JavaDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Tokens after which an identifier is a member or method reference name, not a variable. */
	public static final Set<ETokenType> NOT_ALLOWED_BEFORE_IDENTIFIER = EnumSet.of(ETokenType.DOT,
			ETokenType.SCOPE);

	/** Operators that dereference the variable before them. */
	public static final Set<ETokenType> DEREFERENCE_OPERATORS = EnumSet.of(ETokenType.DOT, ETokenType.LBRACK);

	@Override
	protected Set<ETokenType> getMemberAccessOperators() {
		return NOT_ALLOWED_BEFORE_IDENTIFIER;
	}

	@Override
	protected Set<ETokenType> getDereferenceOperators() {
		return DEREFERENCE_OPERATORS;
	}
}

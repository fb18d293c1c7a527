package com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The def-use heuristic of C and C++: pointers are dereferenced by <code>-></code>, subscripts and the unary
 * <code>*</code>; declarations may initialize with a constructor call; null values are those of
 * {@link CDataflowUtils#NULL_VALUE_PATTERN}.
 */
public class CppDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Tokens after which an identifier is a member name, not a variable. */
	private static final Set<ETokenType> MEMBER_ACCESS_OPERATORS = EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO,
			ETokenType.SCOPE);

	/** Operators that dereference the (pointer) variable before them. */
	private static final Set<ETokenType> DEREFERENCE_OPERATORS = EnumSet.of(ETokenType.POINTERTO,
			ETokenType.LBRACK);

	@Override
	protected Set<ETokenType> getMemberAccessOperators() {
		return MEMBER_ACCESS_OPERATORS;
	}

	@Override
	protected Set<ETokenType> getDereferenceOperators() {
		return DEREFERENCE_OPERATORS;
	}

	@Override
	protected boolean dereferencesWithUnaryStar() {
		return true;
	}

	@Override
	protected boolean allowsConstructorCallInitialization() {
		return true;
	}

	@Override
	protected boolean isNullValue(List<IToken> value) {
		return CDataflowUtils.NULL_VALUE_PATTERN.matchFully(value) != null;
	}
}

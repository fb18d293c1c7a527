/*
 * Marks a statement as a false positive when its tokens contain a scope-guard declaration, which
 * is a guard type name, optional template arguments, an identifier and then a semicolon. The
 * constructor builds one token pattern from the built-in type names plus any configured ones.
 * isFiltered then checks only the statement's tokens against that pattern.
 */
package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternBase;

import java.util.List;
import java.util.stream.Stream;

/**
 * Ignore scope guard variables ({@code std::lock_guard lockGuard(mutex)}) which are unused.
 */
public class ScopeGuardUnusedVariableFilter implements IFalsePositiveFilter {

	/**
	 * Each name is matched as the text of a single token, so a qualifier such as std:: before it
	 * does not stop a match anywhere in the statement.
	 */
	private static final List<String> BUILTIN_SCOPE_GUARD_TYPES =
			List.of("lock_guard", "scoped_lock", "unique_lock", "shared_lock", "ScopedTrace");

	/**
	 * The pattern is built once in the constructor and reused for every isFiltered call.
	 */
	private final TokenPattern scopeGuardPattern;

	public ScopeGuardUnusedVariableFilter(List<String> additionalScopeGuardTypes) {
		// This joins the built-in names with the configured ones; each name becomes one text
		// alternative. An empty extra list leaves just the five built-in names.
		TokenPatternBase[] typeAlternatives = Stream.concat(BUILTIN_SCOPE_GUARD_TYPES.stream(),
						additionalScopeGuardTypes.stream())
				.map(TokenPattern::text)
				.toArray(TokenPatternBase[]::new);
		scopeGuardPattern = new TokenPattern()
				.alternative((Object[]) typeAlternatives)
				.skipNested(ETokenType.LT, ETokenType.GT, true) // explicitly mentioned template parameters
				.sequence(ETokenType.IDENTIFIER)
				.skipTo(ETokenType.SEMICOLON);
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> methodHierarchy, TokenElementInfo currentElementInfo) {
		// The variable name and the other arguments are not checked. Any statement that matches,
		// such as lock_guard<mutex> g(m);, is filtered whatever variable is reported on it.
		return scopeGuardPattern.matchesAnywhere(statement.getTokens());
	}

}

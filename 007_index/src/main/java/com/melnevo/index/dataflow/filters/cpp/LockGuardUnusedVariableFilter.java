/*
 * Treats a statement that declares a standard lock object as a false positive, since such a
 * variable is kept only to hold a lock for its scope and is never read. Only the statement's own
 * tokens are inspected; the variable name, graph and entities are ignored.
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

/**
 * Creates a finding filter for regular C/C++ variables used to keep a lock.
 */
public class LockGuardUnusedVariableFilter implements IFalsePositiveFilter {

	/**
	 * Matched by token text alone, so a type qualified with a namespace still matches at the bare
	 * type name.
	 */
	private static final TokenPatternBase[] LOCK_TYPES =
	{ TokenPattern.text("lock_guard"),
	  TokenPattern.text("scoped_lock"),
	  TokenPattern.text("unique_lock"),
	  TokenPattern.text("shared_lock") };
	/**
	 * After a lock type name, either a template argument with an optional leading scope, as in
	 * "lock_guard<std::mutex> guard", or a deduced form with a brace initializer, as in
	 * "scoped_lock lock{m}", is required, followed by anything up to the semicolon.
	 */
	private static final TokenPattern LOCK_PATTERN =
						new TokenPattern().alternative((Object[]) LOCK_TYPES)
								.alternative(
					new TokenPattern().sequence(ETokenType.LT)
						.optional(new TokenPattern().alternative(ETokenType.SCOPE,
							new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.SCOPE)))
								.sequence(ETokenType.IDENTIFIER, ETokenType.GT, ETokenType.IDENTIFIER),
									new TokenPattern().sequence(ETokenType.IDENTIFIER,
										ETokenType.LBRACE,
										ETokenType.IDENTIFIER, ETokenType.RBRACE))
								.skipTo(ETokenType.SEMICOLON);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> entities, TokenElementInfo element) {
		// The match may start at any token, so qualifiers or specifiers before the type do not
		// prevent it.
		return LOCK_PATTERN.matchesAnywhere(statement.getTokens());
	}
}

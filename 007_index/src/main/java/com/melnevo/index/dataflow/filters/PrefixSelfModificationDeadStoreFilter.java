/*
 * Treats a finding as a false positive when a prefix self-modification of the variable sits inside
 * a larger statement; each prefix match naming the variable is checked against the statement's
 * token count.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeSelfModificationExpressionPattern;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Filter that filters prefix self modifications that are not standalone statements.
 */
public class PrefixSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		List<IToken> tokens = statement.getTokens();
		for (TokenPatternMatch match : CLikeSelfModificationExpressionPattern.PREFIX_SELF_MODIFICATION_PATTERN.findAll(tokens)) {
			// The size test looks at the whole statement, not the match, so `++i;` (3 tokens) is
			// kept while `x = ++i;` (5 tokens) is filtered.
			if (match.groupString(0).equals(variable) && !isStandaloneStatement(tokens)) {
				return true;
			}
		}
		// No matching prefix modification, or only standalone ones, leaves the finding in place.
		return false;
	}

	private static boolean isStandaloneStatement(List<IToken> statement) {
		// a standalone prefix modification like `++i;` consists of at most three tokens
		return statement.size() <= 3;
	}
}

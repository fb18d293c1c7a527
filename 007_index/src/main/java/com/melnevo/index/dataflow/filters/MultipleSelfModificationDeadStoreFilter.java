/*
 * Treats a finding as a false positive when the statement holds more than one self-modification of
 * the variable, found with the shared self-modification pattern; matches are scanned in order and
 * the scan stops at the second one naming the variable.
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

/** Filter that filters self modifications of a variable that occur multiple times in the same statement. */
public class MultipleSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		List<IToken> tokens = statement.getTokens();
		List<TokenPatternMatch> matches =
				CLikeSelfModificationExpressionPattern.SELF_MODIFICATION_PATTERN.findAll(tokens);

		int count = 0;
		for (TokenPatternMatch match : matches) {
			if (match.groupString(0).equals(variable)) {
				count += 1;
			}
			// The test sits after the increment inside the loop, so matches naming i, j, i give
			// counts 1, 1, 2 and return true on the third.
			if (count > 1) {
				return true;
			}
		}
		return false;
	}

}

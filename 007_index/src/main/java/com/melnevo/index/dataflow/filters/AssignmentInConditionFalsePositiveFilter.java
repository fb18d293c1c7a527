/*
 * Suppresses a finding when the flagged statement has a condition and its tokens assign to the
 * same variable name. The finding is dropped when some bare identifier directly followed by the EQ
 * token matches the variable exactly.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Filters findings for variables that are re-assigned within the condition of their control flow graph node, e.g.
 * `if (a = 1)`.
 */
public class AssignmentInConditionFalsePositiveFilter implements IFalsePositiveFilter {

	/**
	 * Captures the identifier before the EQ token in group 0. The not-preceded-by checks skip
	 * member accesses through a dot or arrow, so only plain variable names are captured.
	 */
	private static final TokenPattern ASSIGNMENT_PATTERN = new TokenPattern()
			.notPrecededBy(ETokenType.DOT)
			.notPrecededBy(ETokenType.ARROW)
			.sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(ETokenType.EQ);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
							  List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Nodes without a condition are never filtered, even if their tokens contain a matching
		// assignment.
		if (statement.getCondition() == null) {
			return false;
		}
		for (TokenPatternMatch match : ASSIGNMENT_PATTERN.findAll(statement.getTokens())) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}
}

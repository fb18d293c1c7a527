package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Filter to remove readWrite-vector assignments of out parameters in
 * conditional statements. E.g. the "i" in "if(Int32.TryParse(token, out i))"
 */
public class OutParameterInConditionFalsePositiveFilter implements IFalsePositiveFilter {

	// <summary>
	// groups into 0. allows using the group after the pattern has been
	// matched.
	// </summary>
	private static final TokenPattern OUT_PARAMETER_PATTERN = new TokenPattern().sequence(ETokenType.OUT)
			.sequence(ETokenType.IDENTIFIER).group(0).alternative(ETokenType.COMMA, ETokenType.RPAREN);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {

		// Nodes without a condition, such as plain calls, are left to other filters.
		if (statement.getCondition() == null) {
			return false;
		}

		for (TokenPatternMatch match : OUT_PARAMETER_PATTERN.findAll(statement.getTokens())) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}

}

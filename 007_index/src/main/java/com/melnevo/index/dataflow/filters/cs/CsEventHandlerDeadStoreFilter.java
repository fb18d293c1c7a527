package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Uses the token pattern API to check if parameter of a C# method is of type EventHandler. In this case, the parameter
 * is not used in the method, so we don't report it.
 */
public class CsEventHandlerDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// The root node holds the parameter writes of the method.
		ControlFlowNode parameterControlFlowNode = controlFlowGraph.getRoot();
		List<VariableWrite> parameterAssignments = parameterControlFlowNode.getReadWriteInfo().getAllWrites();

		// The parameter list should have two parameters, the EventHandler and EventArgs
		if (parameterAssignments.size() != 2) {
			return false;
		}
		// Parameter of form "object sender, EventArgs e" or "object sender, ApplicationEventArgs e"

		TokenPatternMatch match = new TokenPattern().beginningOfStream()
				.alternative(ETokenType.OBJECT, ETokenType.IDENTIFIER).group(0)
				.sequence(ETokenType.IDENTIFIER, ETokenType.COMMA).sequence(new TokenPattern()
						.sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)).group(1)
				.alternative(ETokenType.IDENTIFIER, ETokenType.LT).findFirstMatch(parameterControlFlowNode.getTokens());
		// Group 0 must be "object" in any case and the second parameter's possibly qualified type
		// must contain "event", e.g. "System.EventArgs" or "ApplicationEventArgs".
		return match != null && match.groupString(0).equalsIgnoreCase("object")
				&& match.groupString(1).toLowerCase().contains("event");
	}
}

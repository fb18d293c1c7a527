package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Utility methods used in multiple false-positive filters. */
public class FalsePositiveFilterUtils {

	/**
	 * @return whether the variable is written in any node reachable from the given statement, other than the statement
	 *         itself.
	 */
	public static boolean hasMoreThanOneVersion(ControlFlowNode statement, String variable) {
		// The walk starts at the statement itself, so it must be skipped; otherwise its own write
		// would always count as a second version.
		for (ControlFlowNode node : VisitorUtils.listAllDepthFirst(statement, ControlFlowNode.WALKER)) {
			if (node == statement) {
				continue;
			}
			// All writes count here, not just assignments, so any reachable write of the same name
			// returns true.
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				if (write.getChangedVariable().equals(variable)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Test whether the variable is the name of any of the method's parameter. */
	public static boolean isMethodParameter(String variable, ControlFlowGraph cfg) {
		// Parameters are taken to be the writes of the graph's root node, so any other write made
		// there is treated as a parameter too.
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();
		for (VariableWrite write : parameterControlFlowNode.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Returns true if an identifier with the variable's name, not preceded by a dot, occurs in the tokens after the
	 * given index.
	 */
	public static boolean isVariableUsedInStatementAfterward(List<IToken> tokens, String variableName,
															 int variableIndex) {
		// The search starts after variableIndex, so variableIndex must be less than tokens.size().
		// Index i - 1 is never negative because i starts at variableIndex + 1.
		for (int i = variableIndex + 1; i < tokens.size(); i++) {
			IToken preceedingToken = tokens.get(i - 1);
			IToken sameOtherVariableToken = tokens.get(i);
			if (sameOtherVariableToken.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER
					&& sameOtherVariableToken.getText().equals(variableName)
					&& preceedingToken.getType() != ETokenType.DOT) {
				return true;
			}
		}
		return false;
	}
}

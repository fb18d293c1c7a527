package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * In C/C++ it is possible to mimic the C# way of handling out parameters:
 * <p>
 * void imOutparameter(int *out){ *out = 5; }
 * <p>
 * and call it via:
 * <p>
 * int main(){ int num = 2; // this store is dead imOutparameter(&num); // this is not a dead store }
 */
public class DeadStoreOnOutputParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement,
							  ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo node) throws SolmeRioException {
		// Only C and C++ are handled; other languages are never filtered.
		if (node.getLanguage() != ELanguage.CPP && node.getLanguage() != ELanguage.C) {
			return false;
		}

		// A finding on the root node concerns a parameter; it is filtered if the parameter is
		// assigned anywhere in the function.
		if (controlFlowGraph.getRoot().equals(statement)) {
			return isFilteredOutParameter(controlFlowGraph, variable);
		}

		// Elsewhere, the assignment is filtered only if the variable's name appears among the
		// root's tokens, i.e. in the signature.
		return variableIsAssigned(statement, variable) && controlFlowGraph.getRoot().getTokens().stream().anyMatch(
				token -> token.getText().equals(variable));
	}

	private static boolean variableIsAssigned(ControlFlowNode statement, String variable) {
		return statement.getReadWriteInfo().getAssignments().stream()
				.anyMatch(assignment -> assignment.getChangedVariable().equals(variable));
	}

	private static boolean isFilteredOutParameter(ControlFlowGraph controlFlowGraph, String variable) {
		// Walks every node depth-first and stops at the first assignment found.
		for (ControlFlowNode statement : controlFlowGraph.listDepthFirst()) {
			if (variableIsAssigned(statement, variable)) {
				return true;
			}
		}
		return false;
	}
}

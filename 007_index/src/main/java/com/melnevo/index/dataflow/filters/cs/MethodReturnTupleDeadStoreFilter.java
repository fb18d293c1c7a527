/*
 * Filters a dead store reported at the graph's root node when that node names the method itself as
 * an identifier, defines the variable, and the variable is also among the graph's used global
 * variables.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class MethodReturnTupleDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) {

		// The definition set is built before any check runs, even when the node is not the root;
		// the four conditions are then tested left to right and all must hold.
		Set<String> declaredMethodReturnTupleVariables = new HashSet<>(CollectionUtils.map(statement.getReadWriteInfo().getDefinitions(),
				definition -> definition.getChangedVariable()));
		return  statement.equals(controlFlowGraph.getRoot()) &&
						statement.getTokens().stream()
								.anyMatch(token -> token.getType().isIdentifier() && token.getText().equals(controlFlowGraph.getMethodName())) &&
						declaredMethodReturnTupleVariables.contains(variable) &&
						controlFlowGraph.getUsedGlobalVariables().contains(variable);
	}


}

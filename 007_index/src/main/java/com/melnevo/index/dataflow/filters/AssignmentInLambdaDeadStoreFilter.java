/*
 * Suppresses a dead-store finding for a variable that the flagged statement assigns, but only when
 * the graph's first entity is a lambda method. It reads the statement's assignment list and the
 * graph's entities, not the tokens.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;

/**
 * False-Positive filter for dead stores on variables assigned within lambda expressions.
 */
public class AssignmentInLambdaDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> entities, TokenElementInfo element) {
		// Only the first entity is checked, so the graph must hold at least one entity or get(0)
		// throws.
		ShallowEntity executedEntity = cfg.getEntities().get(0);
		return isAssigned(statement, variable) && ShallowParsingUtils.isLambdaMethod(executedEntity);
	}

	private static boolean isAssigned(ControlFlowNode statement, String variable) {
		return statement.getReadWriteInfo().getAssignments().stream()
				.filter(assignment -> variable.equals(assignment.getChangedVariable())).findAny().isPresent();
	}
}

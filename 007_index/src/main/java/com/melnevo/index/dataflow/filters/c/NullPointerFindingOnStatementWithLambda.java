/*
 * Filters any finding whose statement starts on a token that also starts a simple-statement entity
 * with a lambda, lambda-expression or block-expression child. The control flow node is linked to
 * the entity through its first token, looked up among each entity's own start tokens. The first
 * entity that matches decides. The search stops there even when that entity has no such child, and
 * the variable, graph and element are not consulted.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Filter null pointer findings that occur on statements that contain lambda expressions as well.
 */
public class NullPointerFindingOnStatementWithLambda implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo node) {
		for (ShallowEntity simpleStatement : ShallowEntityTraversalUtils
				.listEntitiesOfTypesWithSubtypes(fileEntities, EnumSet.of(EShallowEntityType.STATEMENT),
						Set.of("simple statement"))) {
			// The control flow node must have at least one token.
			if (!simpleStatement.ownStartTokens().contains(statement.getTokens().get(0))) {
				continue;
			}

			if (simpleStatement.getChildren().stream().anyMatch(
					child -> "lambda".equals(child.getSubtype()) || "lambda expression".equals(child.getSubtype())
							|| "block expression".equals(child.getSubtype()))) {
				return true;
			}
			break;
		}

		return false;
	}
}

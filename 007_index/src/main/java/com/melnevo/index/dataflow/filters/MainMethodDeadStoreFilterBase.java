package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Filters dead stores for the main method arguments parameter. However if the variable has more than one definitions
 * this might not be in the false positive category.
 */
public abstract class MainMethodDeadStoreFilterBase implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// The filter applies only while the parameter is never written again in a reachable node.
		// After a reassignment, a dead store may be a real finding.
		return isMainMethodArgumentsParameter(variable, controlFlowGraph)
				&& !FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
	}

	/**
	 * Subclasses define how the main method's arguments parameter is recognised in their language.
	 */
	protected abstract boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph cfg);
}

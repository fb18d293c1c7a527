package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Filters dead stores for parameters of overwritten methods if the parameter has only one version.
 * <p>
 * The declaration of such a parameter also produces a "dead store", making it appear as though it would be possible
 * to remove the declaration. However, due to the required signature of the overwritten method, you cannot remove the
 * parameter reducing the signature, so you cannot remove the declaration.
 * <p>
 * Subclasses decide via {@link #isOverwrittenMethod(ControlFlowGraph)} if the method that contains the dead store is
 * overwritten.
 */
public abstract class OverwrittenMethodDeadStoreFilterBase implements IFalsePositiveFilter {

	/**
	 * Only parameters of overwritten methods are affected; local variables keep their dead store
	 * findings.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		if (isOverwrittenMethod(controlFlowGraph) && FalsePositiveFilterUtils
				.isMethodParameter(variable, controlFlowGraph)) {
			// A parameter written again in the body has more than one version, and that
			// reassignment is still reported.
			return !FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
		}
		return false;
	}

	/**
	 * Receives a method's {@link ControlFlowGraph} and returns true if the given method is an overwrite of another method.
	 */
	protected abstract boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph);

}

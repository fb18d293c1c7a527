package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Provides a DeadStore filter for callbacks from UI frameworks, where the callback parameters frequently cannot be
 * used. Some examples for these method names are onResume, onCreate, etc.
 */
public class CsCallbackParameterFilter implements IFalsePositiveFilter {
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> entities, TokenElementInfo element) {
		// Matching is case-insensitive, so "OnClick", "onresume" and also names like "Once" all
		// filter every variable of the method.
		String methodName = controlFlowGraph.getMethodName();
        return methodName.toLowerCase().startsWith("on");
	}
}

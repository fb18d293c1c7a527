package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CDataflowUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.List;

/**
 * This filter ignores pointers or references since Melnevo does not handle aliasing correctly. Writing to `*var = 5`
 * is equivalent to writing `variable = 5` in Melnevo's eyes, however, in reality `*var` may point to multiple
 * variables.
 */
public class DeadStoreOnPointerOrReferenceFilter implements IFalsePositiveFilter {

	/**
	 * Check if the variable is a pointer or reference with a mutable value, for findings on the root node or on a
	 * variable declaration.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement,
							  ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo node) {
		// Only findings on the root node or on a variable declaration are considered; any other
		// statement is never filtered.
		if (statement != controlFlowGraph.getRoot()
				&& !CLikeLanguageFeatureParserBase.getInstance(node.getLanguage())
				.filter(parser -> parser.isVariableDeclaration(statement.getTokens())).isPresent()) {
			return false;
		}
		return CDataflowUtils.isPointerOrReferenceWithMutableValue(variable, controlFlowGraph);
	}

}

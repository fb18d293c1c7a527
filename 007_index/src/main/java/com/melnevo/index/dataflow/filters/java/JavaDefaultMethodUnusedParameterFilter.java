package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This filter removes parameters of default methods in interfaces 
 * Reason is that if the method is overwritten, then you might lose expressiveness by not using a parameter, although is's possible
 */
public class JavaDefaultMethodUnusedParameterFilter implements IFalsePositiveFilter {

	/**
	 * Filters only parameters of a method whose own header carries the default keyword; locals and
	 * non-default methods are never filtered here.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode knode, ControlFlowGraph controlFlowGraph, List<ShallowEntity> fileEntities,
			TokenElementInfo element) {

		// The empty check must come first because get(0) below would fail on a graph with no
		// entities.
		if (!controlFlowGraph.getEntities().isEmpty() 
				&& controlFlowGraph.getEntities().get(0).getType() == EShallowEntityType.METHOD 
				&& FalsePositiveFilterUtils.isMethodParameter(variable, controlFlowGraph)) {
			ShallowEntity method = controlFlowGraph.getEntities().get(0);
			List<IToken> tokens = method.ownStartTokens();
			// Only the method's own start tokens are searched, so a default keyword elsewhere in
			// the body does not count.
			return TokenStreamUtils.containsAny(tokens, ETokenType.DEFAULT);
		}
		
		return false;
	}


}

package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Filtering true dead store issues if it occurs in a method argument lambda. These issue often create findings that are not really meaningful.
 */
public class CsMethodArgumentLambdaDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph, List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
		// The first entity of the graph decides whether the analyzed code is a lambda.
		ShallowEntity executedEntity = controlFlowGraph.getEntities().get(0);

		if (ShallowParsingUtils.isLambdaMethod(executedEntity)) {
			return isMethodParameterLambda(executedEntity);
		}
		
		return false;
	}

	/**
	 * A lambda counts as a method argument when its parent's end tokens contain a top-level
	 * closing parenthesis, as in "Call(x => { ... })".
	 */
	private static boolean isMethodParameterLambda(ShallowEntity executedEntity) {
		// Parent is expected to be a the method node, but fail-fast to prevent NPEs
		if (executedEntity.getParent() == null) {
			return false;
		}

		// Lambdas often result in false positives do to unusual code patterns. We filter dead-stores in all lambdas that are method parameters.
		// Check if a closing parenthesis is present at the end of the parent entity of the lambda method
		    return TokenStreamUtils.findFirstTopLevel(executedEntity.getParent().ownEndTokens(),
		 			ETokenType.RPAREN, List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN)) != -1;
    }
}

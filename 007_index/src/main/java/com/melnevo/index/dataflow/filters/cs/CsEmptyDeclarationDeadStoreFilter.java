package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

/**
 * Filter that provides false positive filtering for empty declarations.
 */
public class CsEmptyDeclarationDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) {

		// Variables with declaration tokens are never filtered here.
		if (!controlFlowGraph.getDeclarationTokens(variable).isPresent()) {
			return !isVariableDefinedInIsPatternOrUsingWithLambda(variable, statement.getTokens());
		}
		return false;
	}

	/**
	 * when using a variable in combination with lambda, for some reason there is no match for
	 * VARIABLE = value;. In this case the filter should be applied
	 */
	private boolean isVariableDefinedInIsPatternOrUsingWithLambda(String variable, List<IToken> tokens) {

		// Only the first token with the variable's text is examined.
		Optional<IToken> variableToken = tokens.stream()
				.filter(iToken -> iToken.getText().equals(variable)).findFirst();
		if (variableToken.isEmpty()) {
			return true;
		}
		// Filter IS pattern dead store e.g if(obj is int a) but not for variables used with lambda
		int variableIndex = tokens.indexOf(variableToken.get());
		// At least two tokens must precede the variable, with index two back being at least 1;
		// "obj is int a" gives the variable index 3 and checks index 1, the "is" token.
		if (variableIndex - 2 < 1) {
			return false;
		}
		// The pattern expects exactly one type token between "is" and the variable.
		if (tokens.get(variableIndex - 2).getType().equals(ETokenType.IS)) {
			return true;
		}
		// filter variables used with using and lambdas
		return false;
	}
}

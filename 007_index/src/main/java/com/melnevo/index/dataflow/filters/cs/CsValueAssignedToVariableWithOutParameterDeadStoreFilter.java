/*
 * Filters a dead store when the reported statement starts with "return" and mentions the variable
 * other than inside a declaration of the form out Type name. Occurrences are examined in order,
 * and the first one outside such a declaration decides.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * False-positive filter for dead stores when a value is being assigned to a
 * variable which is later passed as an `out` parameter
 */
public class CsValueAssignedToVariableWithOutParameterDeadStoreFilter implements IFalsePositiveFilter {

	private static final TokenPattern OUT_PARAMETER_PATTERN = new TokenPattern()
			.sequence(ETokenType.OUT, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();
		if (!tokens.get(0).getText().equals("return")) {
			return false;
		}
		// Starting at index 2 keeps the three-token window ending at the variable inside the list.
		// In "return Foo(out Bar x, x)" the first x closes "out Bar x" and is skipped, while the
		// second x returns true.
		for (int i = 2; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equals(variable)) {
				if (OUT_PARAMETER_PATTERN.matchesAnywhere(tokens.subList(i - 2, i + 1))) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

}

package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CDataflowUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Filters dead stores of default initializations (or C/C++ null initializations) of a variable that has more than
 * one version, i.e. whose initialization is overwritten later on.
 * <p>
 * Other initializations than the standard default initializations for a type, e.g. <code>String x = "abc"</code>,
 * are still reported as dead stores.
 */
public class OverwrittenDefaultInitializationDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Only the first write of the variable in the statement decides the result; later writes of
	 * the same variable in that statement are ignored.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		for (VariableWrite write : statement.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				// Even a default initialization is reported when the variable has only one
				// version, since then the value is truly never used.
				return (write.isDefaultInitialization() || isCNullInitialization(node, statement, variable))
						&& FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
			}
		}
		return false;
	}

	/**
	 * Checks if the line is a null initialization of a C(++) variable. This filter already handles simple
	 * c null initializations via {@link VariableWrite#isDefaultInitialization()}. This also checks constructs
	 * like <code>foo = (float *) nullptr</code> that are default initializations as well.
	 */
	private static boolean isCNullInitialization(TokenElementInfo node, ControlFlowNode statement, String variable) {
		// Other languages rely only on isDefaultInitialization.
		if (node.getLanguage() != ELanguage.CPP && node.getLanguage() != ELanguage.C) {
			return false;
		}

		List<IToken> tokens = statement.getTokens();
		// Example: in `foo = (float *) nullptr` the search starts at `foo`, so the null value
		// after the cast is still found.
		int variableIndex = TokenStreamTextUtils.findFirst(tokens, variable);
		// Any null value after the first occurrence of the variable counts, also one deeper in the
		// statement.
		return variableIndex != -1 && CDataflowUtils.NULL_VALUE_PATTERN.matchesAnywhere(tokens.subList(variableIndex, tokens.size()));
	}
}

/*
 * Suppresses a dead store when the variable is read inside a C# interpolated string in any
 * statement of the graph not named after the variable. Every statement-type entity under the
 * graph's entities is scanned, and the scan stops at the first hit. The reported statement node is
 * not consulted, so the answer is the same for all statements of one graph and variable.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.google.common.base.Preconditions;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.List;
import java.util.Objects;

/**
 * <p>
 * C# specific false-positive dead store filter for values assigned to a variable
 * at a statement with a string interpolation token that is not the declaration
 * itself.
 */
public class CsValueAssignedToVariableDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<ShallowEntity> entities = controlFlowGraph.getEntities();
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(Preconditions.checkNotNull(entities), EShallowEntityType.STATEMENT);

		for (ShallowEntity investigatedStatement : statements) {
			// Statements whose name equals the variable, such as its declaration, are excluded, so
			// interpolation found only there does not filter.
			if (Objects.equals(investigatedStatement.getName(), variable)) {
				continue;
			}
			for (List<IToken> tokens : investigatedStatement.ownTokens()) {
				// Each token list of the statement is checked separately, and any non-empty result
				// is enough.
				if (!CsCheckUtils.checkForVariableUseInStringInterpolation(tokens, variable).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

}

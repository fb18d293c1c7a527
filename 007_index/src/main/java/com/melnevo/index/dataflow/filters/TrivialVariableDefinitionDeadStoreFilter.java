package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Analyzes if the given statement contains a finding where the variable is being assigned a new value.
 */
public class TrivialVariableDefinitionDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo node) {
		for (VariableWrite write : statement.getReadWriteInfo().getDefinitions()) {
			if (write.getChangedVariable().equals(variable)) {
				// Only literal values and null assignments can be trivial; "new" is excluded
				// because it creates an object whose later use cannot be tracked.
				if (!isAssignedValueIsLiteral(write) && write.getType() != VariableWrite.EVariableWriteType.NULL) {
					// Value is assigned by reference -> we can't detect if the assigned object is being used
					// later. Thus, we can't assume that the finding is trivial.
					return false;
				}

				// The write is only filtered when the variable has more than one version at this
				// statement.
				return FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
			}
		}
		// A statement that does not define the variable is never filtered.
		return false;
	}

	private static boolean isAssignedValueIsLiteral(VariableWrite write) {
		return write.getType() == VariableWrite.EVariableWriteType.VALUE
				&& !write.getAssignedValue().equals("new");
	}
}

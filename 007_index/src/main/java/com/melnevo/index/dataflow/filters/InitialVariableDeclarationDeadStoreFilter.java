/*
 * Suppresses a dead-store finding when the flagged statement itself defines the variable, as
 * decided by DeadStoreAnalysisFindingsCreator.definesVariableOfName. The factory adds it only when
 * assignments in declarations are configured to be ignored. Neither the graph nor the file
 * entities are consulted.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysisFindingsCreator;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Filter out dead stores caused by variables initialized on their declaration. */
public class InitialVariableDeclarationDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
		return DeadStoreAnalysisFindingsCreator.definesVariableOfName(statement, variable);
	}
}

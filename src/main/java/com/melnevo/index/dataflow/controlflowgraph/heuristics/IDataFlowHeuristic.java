package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/** Builds the control flow graphs of the executables (methods, functions, ...) of one language. */
public interface IDataFlowHeuristic {

	/**
	 * Returns the executables of the given entities of a file: each with its name and the entities it consists of.
	 */
	PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities);

	/**
	 * Builds the control flow graph of one executable, or returns an empty optional if the entities yield no graph.
	 */
	Optional<ControlFlowGraph> createControlFlow(List<ShallowEntity> executableEntities, String executableName,
			DataFlowContext context) throws SolmeRioException;
}

package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * An analysis executed on a control flow graph.
 */
public interface IDataflowAnalysis {

	/**
	 * Analysis to be executed over a cfg that was built from {@link TokenElementInfo}.
	 *
	 * @param controlFlowGraph      The cfg to be analyzed.
	 * @param filters               A list of {@link IFalsePositiveFilter} with additional logic for a precise (regarding
	 *                              false positives) finding creation.
	 * @param fileEntities          The list of shallow entities related to the cfg.
	 * @param rawLineOffsetConverter The line offset converter for the raw file content.
	 * @return The created findings.
	 */
	ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
                                          List<IFalsePositiveFilter> filters, List<ShallowEntity> fileEntities,
                                          LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException;
}

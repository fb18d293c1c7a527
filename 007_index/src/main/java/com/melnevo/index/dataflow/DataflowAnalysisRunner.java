/*
 * Runs one kind of data-flow analysis over every control-flow graph of an element and merges all
 * findings into one map. An empty map comes back early when the language has no data-flow
 * heuristics, when division-by-zero analysis is not enabled for the language, or when no graphs
 * exist. One line-offset converter and one filter list are built per element and shared by all
 * graphs. A failure on one graph is logged and skipped, so the remaining graphs still contribute.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.configuration.DataflowAnalysisConfiguration;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Runner for data-flow analyses on a compilation unit. Performs the analysis on all available {@link ControlFlowGraph}
 * objects.
 */
public class DataflowAnalysisRunner {

	private static final Logger LOGGER = LogManager.getLogger();
	private final DataflowConfigurationParameters config;
	private final EDataflowAnalysis analysisType;

	public DataflowAnalysisRunner(DataflowConfigurationParameters config, EDataflowAnalysis analysisType) {
		this.config = config;
		this.analysisType = analysisType;
	}

	/**
	 * Processes the given element and returns findings.
	 */
	public ListMap<String, IndexFinding> process(TokenElementInfo element, CfgConstructorResult cfg) {
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return ListMap.emptyMap();
		}

		if (analysisType == EDataflowAnalysis.DIVISION_BY_ZERO &&
				!DataflowAnalysisConfiguration.DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES.contains(element.getLanguage())) {
			return ListMap.emptyMap();
		}

		// Both a missing result and a result without graphs are treated the same: warn and report
		// nothing.
		if (cfg == null || cfg.getGraphs() == null) {
			LOGGER.warn("Did not find any control flow graphs on element " + element.getUniformPath()
					+ ". Ignoring this element completely.");
			return ListMap.emptyMap();
		}

		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());

		List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory.createFilters(analysisType,
				element.getLanguage(), config);
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (ControlFlowGraph controlFlowGraph : cfg.getGraphs()) {
			try {
				// Requested anew for each graph; an analysis built on DataflowAnalysisBase keeps
				// the element, graph and out states of its current run in fields.
				IDataflowAnalysis analysis = analysisType.createAnalysis();
				// An analysis that hits its iteration or time limit returns an empty map, so that
				// graph adds nothing here.
				findings.addAll(analysis.analyze(element, controlFlowGraph, filters, cfg.getEntities(),
						rawLineOffsetConverter));
			} catch (SolmeRioException | RuntimeException e) {
				LOGGER.error("Data flow analysis " + analysisType + " failed badly in element " + element.getUniformPath()
						+ ", method " + controlFlowGraph.getMethodName(), e);
			}
		}
		return findings;
	}

}

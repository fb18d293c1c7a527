/*
 * Runs the enabled data flow analyses on every added or changed token element and publishes the
 * resulting findings. execute splits the changed paths into batches that run in parallel. Each
 * batch loads its token elements, builds their graphs with one CFGConstructor, and runs the dead
 * store, null pointer and division by zero analyses that the step parameters switch on. Findings
 * from all batches collect in one concurrent map keyed by uniform path, and the map is
 * synchronized with the index only after every batch has run.
 */
package com.melnevo.index.dataflow;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Run new data-flow analyses on file level and upload findings.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class DataFlowFindingsSynchronizer
		extends FindingsSynchronizingAnalyzingStepBase {

	/** Parameter name for enabling the dead store analysis **/
	public static final String ENABLE_DEAD_STORE_PARAMETER = "enable-dead-store";
	/** Parameter name for enabling the null pointer analysis **/
	public static final String ENABLE_NULL_POINTER_PARAMETER = "enable-null-pointer";
	/** Parameter name for enabling the division by zero analysis **/
	public static final String ENABLE_DIV_BY_ZERO_PARAMETER = "enable-division-by-zero";

	/** Configuration parameters */
	@StepParameterObject
	private DataflowConfigurationParameters configuration = new DataflowConfigurationParameters();

	// Each flag is optional and defaults to true, so an analysis runs unless its parameter
	// switches it off.
	@StepParameter(value = ENABLE_NULL_POINTER_PARAMETER, optional = true)
	private boolean enableNullPointerAnalysis = true;

	@StepParameter(value = ENABLE_DEAD_STORE_PARAMETER, optional = true)
	private boolean enableDeadStoreAnalysis = true;

	@StepParameter(value = ENABLE_DIV_BY_ZERO_PARAMETER, optional = true)
	private boolean enableDivisionByZeroAnalysis = true;

	private static final Logger LOGGER = LogManager.getLogger();

	// Shared by all parallel batches and keyed by uniform path. Each list is synchronized because
	// several batches may append to the same path.
	private final ConcurrentMap<String, List<IndexFinding>> findings = new ConcurrentHashMap<>();

	@Override
	public void execute() throws StorageException, ExecutionException {
		List<UniformPath> uniformPaths = UniformPathCompatibilityUtil.convertCollection(contentDelta.getAddedOrChangedKeysAsStrings());
		executeInParallelBatches(uniformPaths, (List<UniformPath> paths) -> runBatch(paths));
		// Runs after executeInParallelBatches returns, so the whole delta's findings are
		// synchronized at once under the name dataflow-findings.
		synchronizeFindingsForTokenElementIndexDelta(convertToListMap(findings), "dataflow-findings");
	}

	private ListMap<String, IndexFinding> convertToListMap(ConcurrentMap<String, List<IndexFinding>> findings) {
		ListMap<String, IndexFinding> result = new ListMap<>();
		// Copies each path's list into a ListMap, the type the synchronizing base method takes.
		findings.forEach(result::addAll);
		return result;
	}

	private void runBatch(List<UniformPath> uniformPaths) throws StorageException {
		List<TokenElementInfo> scope = contentIndex.getTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
		// Creates one constructor per batch, using the step's shared configuration.
		CFGConstructor cfgConstructor = new CFGConstructor(configuration);

		for (TokenElementInfo elementInfo : scope) {
			CfgConstructorResult cfg;
			try {
				cfg = cfgConstructor.computeCfgForElement(elementInfo);
			} catch (SolmeRioException e) {
				LOGGER.error(e.toString(), e);
				continue;
			}

			if (enableDeadStoreAnalysis) {
				addFindings(runDataflowAnalysis(elementInfo, cfg, EDataflowAnalysis.DEAD_STORE));
			}

			if (enableNullPointerAnalysis) {
				addFindings(runDataflowAnalysis(elementInfo, cfg, EDataflowAnalysis.NULL_POINTER));
			}

			if (enableDivisionByZeroAnalysis) {
				addFindings(runDataflowAnalysis(elementInfo, cfg, EDataflowAnalysis.DIVISION_BY_ZERO));
			}
		}
	}

	private void addFindings(ListMap<String, IndexFinding> entries) {
		for (Map.Entry<String, List<IndexFinding>> entry : entries) {
			// computeIfAbsent creates the list atomically the first time a path appears, and the
			// synchronized list lets concurrent batches append to it.
			findings.computeIfAbsent(entry.getKey(), uniformPath -> Collections.synchronizedList(new ArrayList<>()))
					.addAll(entry.getValue());
		}
	}

	/**
	 * Runs the given data-flow analysis for a Control Flow Graph of a file. The file is given
	 * as a TokenElementInfo object.
	 *
	 * @param elementInfo  Selected file
	 * @param cfg          CFG for selected file
	 * @param analysisType Analysis to be performed.
	 * @return The resulting map of data-flow related findings.
	 */
	private ListMap<String, IndexFinding> runDataflowAnalysis(TokenElementInfo elementInfo, CfgConstructorResult cfg,
														EDataflowAnalysis analysisType) {
		// Creates a fresh runner for each call, configured with the shared configuration and the
		// requested analysis type.
		DataflowAnalysisRunner runner = new DataflowAnalysisRunner(configuration, analysisType);
		return runner.process(elementInfo, cfg);
	}
}

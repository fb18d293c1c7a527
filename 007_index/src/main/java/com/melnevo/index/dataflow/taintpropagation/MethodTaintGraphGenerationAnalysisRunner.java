/*
 * Incremental analysis step driven by changes to the content index. It first removes stored taint
 * graphs and failure findings for deleted paths. Then, for each added or changed ABAP file, it
 * builds control flow graphs, drops overly complex ones, runs per-method taint graph generation
 * and stores the resulting graphs under the file's uniform path; the write is skipped when the
 * stored graphs already have the same dataflow. Problems with single methods are gathered in the
 * instance's findings map and written to one findings partition at the end, after the barrier
 * index has been stamped with the scheduling commit. RFC-enabled status is read from file
 * metadata, and only when the project has SAP configuration ids.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.esotericsoftware.kryo.KryoException;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Analysis step that runs TaintPropagationAnalysis on ABAP files and stores the computed MethodTaintGraphs in the
 * {@link MethodTaintGraphIndex}
 */
public class MethodTaintGraphGenerationAnalysisRunner extends ChangeProcessorAnalysisStep {
	/** Name of the step parameter holding the taint analysis options. */
	public static final String TAINT_ANALYSIS_OPTIONS_PARAMETER = "taint-analysis-options";
	/**
	 * Partition holding findings about methods that were skipped as too complex or whose analysis
	 * aborted; execute removes its entries for deleted paths and then sets it from the collected
	 * findings.
	 */
	public static final String FINDINGS_PARTITION = "FailedMethodTaintGraphGenerationFindings";
	/**
	 * JVM system property; when set to "true", deserialization failures also write a detailed log
	 * file under the installation's logs directory.
	 */
	private static final String ENABLE_DETAILED_DEBUG_LOGS_FOR_KRYO_JVM_FLAG = "com.melnevo.debug.taint-analysis." +
			"detailed-logs-kryo";
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * An element is processed only if its language is in this set and DataFlowHeuristicFactory
	 * also supports it.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;
	@IndexAccess(indexName = "findings-schema", value = EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;
	@IndexAccess(indexName = "_meta", value = EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex tokenElementMetadataIndex;
	@IndexAccess(indexName = MethodTaintGraphBarrierIndex.INDEX_NAME, value = EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphBarrierIndex barrierIndex;
	@IndexAccess(indexName = "method-taint-graphs", value = EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphIndex methodTaintGraphIndex;
	@IndexAccess(indexName = "findings", value = EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;
	/**
	 * Handed unchanged to every MethodTaintGraphGenerationAnalysis created by this step.
	 */
	@StepParameter(value = TAINT_ANALYSIS_OPTIONS_PARAMETER, optional = true)
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);
	/**
	 * Its deleted and added-or-changed keys are uniform paths and decide which files this run
	 * touches.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;
	/**
	 * Filled at the start of execute; while empty, getUniformPathsOfRfcEnabledFiles treats no file
	 * as RFC-enabled.
	 */
	private Set<String> sapSystemIds = new HashSet<>();
	/**
	 * Findings per uniform path, added by createFinding during a run and written to
	 * FINDINGS_PARTITION at the end of execute.
	 */
	private final Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();

	@Override
	public void execute() throws StorageException {
		// Must run before the graphs are created, because the RFC lookup depends on these ids.
		sapSystemIds =
				AbapProjectUtils.resolveSapConfigurationIdsForProject(externalCredentialsIndex, metaIndex);
		try {
			// Deleted files lose both their stored taint graphs and their findings in this step's
			// partition.
			methodTaintGraphIndex.removeForUniformPaths(contentDelta.getDeletedKeysAsStrings());
			findingsIndex.removeFindingsForPartitionsAndPaths(FINDINGS_PARTITION,
					contentDelta.getDeletedKeysAsStrings());
			List<TokenElementInfo> supportedAddedOrChangedElements =
					contentIndex.getTokenElements(contentDelta.getAddedOrChangedKeysAsStrings())
							.stream()
							.filter(info -> SUPPORTED_LANGUAGES.contains(info.getLanguage()) &&
									DataFlowHeuristicFactory.supportsLanguage(info.getLanguage()))
							.toList();
			// Deletions are handled before this call, and the barrier and findings writes come
			// after it.
			createMethodTaintGraphsAndWriteToIndex(supportedAddedOrChangedElements);
			// Stores the scheduling commit's timestamp as the most recent modification, once every
			// element has been handled.
			barrierIndex.modifyIndex(getSchedulingCommit());

			// Writes every finding collected in this run for the partition, together with the
			// current findings schema.
			findingsIndex.setFindings(FINDINGS_PARTITION, new PairList<>(findings), findingsSchemaIndex.getFindingsSchema());
		} catch (StorageException e) {
			// A storage failure is logged and not rethrown; any steps after the failing call, such
			// as the barrier update or the findings write, do not happen in this run.
			LOGGER.error(e.toString(), e);
		}
	}

	/**
	 * Creates MethodTaintGraph for methods of all {@link TokenElementInfo}s and writes them to index.
	 *
	 * @param elements the modified or added TokenElementInfos
	 */
	private void createMethodTaintGraphsAndWriteToIndex(List<TokenElementInfo> elements) throws StorageException {
		// A single constructor with default configuration serves every element of the batch.
		CFGConstructor cfgConstructor = new CFGConstructor(new DataflowConfigurationParameters());
		// The metadata is looked up once for the whole batch rather than once per element.
		Set<String> pathsOfRfcEnabledFiles = getUniformPathsOfRfcEnabledFiles(elements);
		for (TokenElementInfo element : elements) {
			CfgConstructorResult cfg = null;
			try {
				cfg = cfgConstructor.computeCfgForElement(element);
			} catch (SolmeRioException e) {
				// do not write anything to the index, so existing taint graphs for this element are kept
				LOGGER.error(e.toString(), e);
				continue;
			}
			// A null result or a null graph list leaves this element's stored graphs untouched.
			if (cfg == null || cfg.getGraphs() == null) {
				LOGGER.warn("Did not find any control flow graphs on element {}. Ignoring this element completely.",
						element.getUniformPath());
			} else {
				boolean isRfcEnabled = pathsOfRfcEnabledFiles.contains(element.getUniformPath());
				List<MethodTaintGraph> taintGraphs = analyzeControlFlowGraphs(element, cfg, isRfcEnabled);
				// May write an empty list if every method was skipped, unless the stored graphs
				// are also empty.
				writeMethodTaintGraphsToIndex(element, taintGraphs);
			}
		}
	}

	private Set<String> getUniformPathsOfRfcEnabledFiles(List<TokenElementInfo> files) {
		if (sapSystemIds.isEmpty()) {
			// Without a SAP system id (i.e., not an SAP project) no file is treated as RFC-enabled
			return Collections.emptySet();
		}
		List<String> uniformPathsToLookupInIndex =
				files.stream().map(BasicTokenElementInfo::getUniformPath).toList();
		List<List<IFileMetadata>> metadataForFiles;
		try {
			// The result is read by position: the i-th metadata list belongs to the i-th path in
			// uniformPathsToLookupInIndex.
			metadataForFiles = tokenElementMetadataIndex.getMetadataForFiles(uniformPathsToLookupInIndex);
		} catch (StorageException e) {
			// A lookup failure does not abort the run; every file is then treated as not
			// RFC-enabled.
			LOGGER.warn("Could not determine if ABAP files are RFC-enabled. Assuming false. {}", e.getMessage(), e);
			return Collections.emptySet();
		}

		HashSet<String> result = new HashSet<>();
		for (int i = 0; i < metadataForFiles.size(); i++) {
			List<IFileMetadata> metadataForFile = metadataForFiles.get(i);
			// A file counts as RFC-enabled if any of its metadata entries is AbapFileMetadata
			// reporting RFC enabled.
			if (metadataForFile.stream().anyMatch(metaData -> metaData instanceof AbapFileMetadata abapMetaData &&
					abapMetaData.isRfcEnabled())) {
				result.add(uniformPathsToLookupInIndex.get(i));
			}
		}
		return result;
	}

	private List<MethodTaintGraph> analyzeControlFlowGraphs(TokenElementInfo element,
															CfgConstructorResult cfgConstructorResult,
															boolean isRFCEnabledFile) {
		// This static debug map is cleared per element, so it only reflects the methods of the
		// current file.
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();
		List<ControlFlowGraph> cfgs = cfgConstructorResult.getGraphs();
		LOGGER.debug("Got {} CFGs for element {}", cfgs.size(), element.getUniformPath());
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());
		// A new cache is made per element and shared by the analyses of all of that element's
		// CFGs.
		Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache =
				new HashMap<>();
		List<MethodTaintGraph> createdGraphs = new ArrayList<>();
		for (ControlFlowGraph cfg : cfgs) {
			// Skipped or failed methods add nothing, so the result can be shorter than cfgs.
			analyzeControlFlowGraph(element, cfg, cfgConstructorResult, offsetTransformer,
					rawLineOffsetConverter, cfgResultCache, isRFCEnabledFile).ifPresent(createdGraphs::add);
		}
		return createdGraphs;
	}

	private Optional<MethodTaintGraph> analyzeControlFlowGraph(TokenElementInfo element,
															   ControlFlowGraph cfg,
															   CfgConstructorResult cfgConstructorResult,
															   StringOffsetTransformer offsetTransformer,
															   LineOffsetConverter rawLineOffsetConverter,
															   Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache,
															   boolean isRFCEnabledFile) {
		String memoryErrorMessage = "Taint propagation analysis failed badly in element " + element.getUniformPath() +
				", method " + cfg.getMethodName();
		try {
			// A graph that is too complex yields a finding instead of a taint graph.
			Optional<String> message = CfgComplexityFilter.getMessageIfTooComplex(cfg);
			if (message.isPresent()) {
				LOGGER.warn("ignoring CFG for {} since it is too complex. {}", cfg.getMethodName(), message.get());
				createFinding(element, cfg, message.get(), offsetTransformer, rawLineOffsetConverter);
				return Optional.empty();
			}

			LOGGER.debug("Creating MethodTaintGraph for method {}", cfg.getMethodName());
			// Each CFG gets its own analysis, stamped with the scheduling commit's timestamp and
			// given the element's full graph list and the shared cache.
			MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(getSchedulingCommit().getTimestamp(),
					options,
					cfgConstructorResult.getGraphs(), cfgResultCache, isRFCEnabledFile);
			analysis.analyze(element, cfg, null, cfgConstructorResult.getEntities(),
					rawLineOffsetConverter);
			// An abort message creates a finding, but whatever resulting graph the analysis
			// reports is still returned.
			analysis.analysisAbortMessage.ifPresent(
					abortMessage -> createFinding(element, cfg, abortMessage, offsetTransformer, rawLineOffsetConverter));
			return analysis.getResultingTaintGraph();
		} catch (Exception e) {
			// Any exception is confined to this method: it is logged, no graph is produced, and
			// the remaining CFGs continue.
			LOGGER.error("Taint propagation analysis failed badly in element {}, method {}",
					element.getUniformPath(), cfg.getMethodName(), e);
			return Optional.empty();
		} catch (OutOfMemoryError | StackOverflowError e) {
			// These errors are not Exceptions, so the handler above does not catch them.
			LOGGER.error(memoryErrorMessage, e);
			// the error is still rethrown, which may abort the scan
			throw e;
		}
	}

	private void createFinding(TokenElementInfo element, ControlFlowGraph cfg, String message,
							   StringOffsetTransformer offsetTransformer,
							   LineOffsetConverter rawLineOffsetConverter) {
		ElementLocation location;
		// For a synthetic root or one without tokens, the finding points at the whole file instead
		// of a token range.
		if (cfg.getRoot().isSynthetic() || cfg.getRoot().getTokens().isEmpty()) {
			location = new ElementLocation(element.getUniformPath());
		} else {
			location = TaintAnalysisUtils
					.createLocationForTokens(cfg.getRoot().getTokens(), element, offsetTransformer,
							rawLineOffsetConverter);
		}
		IndexFinding finding = new IndexFinding("Taint Graph Generation",
				"Dataflow", message, location);
		// Creates the path's list on its first finding, so get never returns null here.
		findings.putIfAbsent(element.getUniformPath(), new ArrayList<>());
		findings.get(element.getUniformPath()).add(finding);
	}

	/**
	 * Writes the given <code>newTaintGraphs</code> for all {@link ControlFlowGraph}s of the given {@link TokenElementInfo}.
	 */
	private void writeMethodTaintGraphsToIndex(TokenElementInfo element, List<MethodTaintGraph> newTaintGraphs) throws StorageException {
		// Skipping unchanged graphs avoids rewriting the index entry.
		if (doGraphsStoredInIndexHaveSameDataflow(element, newTaintGraphs)) {
			LOGGER.debug("Skipping update of method taint graphs for element {} at {} as they have the same dataflow.",
					element.getUniformPath(), getSchedulingCommit());
			return;
		}
		LOGGER.debug("Storing method taint graphs in index for {} at {}.", element.getUniformPath(),
				getSchedulingCommit());
		methodTaintGraphIndex.setMethodTaintGraphs(element.getUniformPath(), newTaintGraphs);

		try {
			// The result is discarded; only a KryoException from reading back matters here.
			methodTaintGraphIndex.getMethodTaintGraphs(element.getUniformPath());
		} catch (KryoException e) {
			String errorDetailsHint = logDeserializationErrorDetailsInFile(element, e, newTaintGraphs);
			// The graphs just written are read back to detect deserialization problems early. Later runs skip
			// unchanged graphs, so the unreadable entry would stay in the index.
			LOGGER.error("Could not deserialize new taint graphs for path " + element.getUniformPath() + " at " +
					getSchedulingCommit() + ". This will likely lead to consecutive errors in the taint analysis. " +
					errorDetailsHint, e);
		}
	}

	/**
	 * Checks whether the taint graphs being stored in the index have the same dataflow as the new taint graphs of a
	 * {@link TokenElementInfo}, so that writing them again can be skipped.
	 *
	 * @return whether the stored and the new graphs have the same dataflow
	 */
	private boolean doGraphsStoredInIndexHaveSameDataflow(TokenElementInfo element,
														  List<MethodTaintGraph> newTaintGraphs) throws StorageException {
		try {
			// Deserializes the stored graphs, keyed by method identifier.
			Map<String, MethodTaintGraph> oldTaintGraphs =
					methodTaintGraphIndex.getMethodTaintGraphs(element.getUniformPath());
			return allSameDataflow(oldTaintGraphs, newTaintGraphs);
		} catch (KryoException e) {
			// Here the detail file, if enabled, records the newly created graphs alongside the old
			// raw data that failed to load.
			String errorDetailsHint = logDeserializationErrorDetailsInFile(element, e, newTaintGraphs);
			LOGGER.warn("Could not deserialize old method taint graphs for element " + element.getUniformPath() + "at " +
					getSchedulingCommit() + ". This does only affect the performance of this runner but not the " +
					"results it produces. " + errorDetailsHint, e);
			// assume they did not have the same dataflow, so the new taint graphs are saved
			return false;
		}
	}

	/**
	 * True only if the sizes match and every new graph has a stored graph with the same method
	 * identifier and the same dataflow; e.g. stored {a, b} against new [a, c] is false because c
	 * has no stored counterpart.
	 */
	private static boolean allSameDataflow(Map<String, MethodTaintGraph> graphs1, List<MethodTaintGraph> graphs2) {
		if (graphs2.size() != graphs1.size()) {
			return false;
		}
		for (MethodTaintGraph graph : graphs2) {
			MethodTaintGraph otherGraph = graphs1.get(graph.getMethodIdentifier());
			if (otherGraph == null || !otherGraph.containsSameDataflowAs(graph)) {
				return false;
			}
		}
		return true;
	}

	private String logDeserializationErrorDetailsInFile(TokenElementInfo element,
														KryoException deserializationException,
														List<MethodTaintGraph> createdGraphs) throws StorageException {
		// If the property is absent, parseBoolean(null) yields false.
		boolean detailedDebugLogsEnabled =
				Boolean.parseBoolean(System.getProperty(ENABLE_DETAILED_DEBUG_LOGS_FOR_KRYO_JVM_FLAG));
		if (!detailedDebugLogsEnabled) {
			// The empty hint is appended as-is to the callers' log messages.
			return "";
		}

		String logFileContent = createDeserializationErrorDetails(element, deserializationException, createdGraphs);
		Path logsDir = MelnevoInstallationUtils.getRootPath("logs");
		// The current millisecond time in the file name keeps repeated failures from overwriting
		// each other's files.
		String logFileName = "TaintGraphDeserialization_" + System.currentTimeMillis() + ".log";
		Path logFile = logsDir.resolve(logFileName);
		try {
			FileSystemUtils.writeFileUTF8(logFile, logFileContent);
			return "Additional information stored in " + logFileName + ".";
		} catch (IOException ex) {
			LOGGER.error(
					"Could not deserialize taint graph for path {}. " + "Could not store additional information in " +
							"log " + "file",
					element.getUniformPath(), ex);
			// A failed write only costs the hint; the original deserialization error is still
			// logged by the caller.
			return "";
		}
	}

	private String createDeserializationErrorDetails(TokenElementInfo element,
													 KryoException deserializationException,
													 List<MethodTaintGraph> createdGraphs) throws StorageException {
		StringWriter stackTrace = new StringWriter();
		// Captures the full stack trace as text for the log file.
		deserializationException.printStackTrace(new PrintWriter(stackTrace));
		StringBuffer jsonSerializedGraphs = new StringBuffer();
		for (MethodTaintGraph graph : createdGraphs) {
			// Each graph is appended via its toString, separated by blank lines.
			jsonSerializedGraphs.append(graph).append("\n\n");
		}
		// The last argument is the raw bytes currently stored for the path, Base64-encoded; this
		// read can itself throw StorageException, which propagates to the caller.
		return MessageFormat.format(
				"Exception when deserializing Taint graphs\n" +
						"for file {0}\n" +
						"at commit {1}\n" +
						"Current time {2}\n" +
						"Exception: {3}\n" +
						"{4}\n\n" +
						"Graphs for file:\n" +
						"{5}\n\n" +
						"Serialized Data:\n" +
						"{6}\n",
				element.getUniformPath(), getSchedulingCommit(), Instant.now(), deserializationException.getMessage(),
				stackTrace, jsonSerializedGraphs,
				Base64.getEncoder().encodeToString(
						methodTaintGraphIndex.getRawSerializedDataForUniformPath(element.getUniformPath())));
	}
}

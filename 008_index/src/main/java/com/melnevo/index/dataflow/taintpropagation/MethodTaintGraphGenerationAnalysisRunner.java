package com.melnevo.index.dataflow.taintpropagation;

import com.esotericsoftware.kryo.KryoException;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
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
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Computes {@link MethodTaintGraph}s for all modified elements.
 * FOR NOW: Works only for ABAP.
 */
public class MethodTaintGraphGenerationAnalysisRunner extends ChangeProcessorAnalysisStep {

	/** Name of the {@link StepParameter} for defining the taint analysis options. */
	public static final String TAINT_ANALYSIS_OPTIONS_PARAMETER = "taint-analysis-options";
	private static final String ENABLE_DETAILED_DEBUG_LOGS_FOR_KRYO_JVM_FLAG = "com.melnevo.debug.taint-analysis.detailed-logs-kryo";

	private static final Logger LOGGER = LogManager.getLogger();
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	/** Read the elements of all modified files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphBarrierIndex barrierIndex;

	/** Here we write the computed taint graphs. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphIndex methodTaintGraphIndex;

	/** Defines the set of options used for this analysis. */
	@StepParameter(value = TAINT_ANALYSIS_OPTIONS_PARAMETER, optional = true)
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/** Defines which files and elements were added/changed/deleted. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	private Set<String> sapSystemIds = new HashSet<>();

	@Override
	public void execute() throws StorageException {
		sapSystemIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(externalAccountIndex, metaIndex);

		try {
			// Deleted paths are removed before the added or changed elements are processed, so a
			// path that no longer exists keeps no stale graphs even when nothing else changed.
			methodTaintGraphIndex.removeForUniformPaths(contentDelta.getDeletedKeysAsStrings());
			List<TokenElementInfo> supportedAddedOrChangedElements = contentIndex.getTokenElements(
							contentDelta.getAddedOrChangedKeysAsStrings()).stream()
					.filter(info -> SUPPORTED_LANGUAGES.contains(info.getLanguage())
							&& DataFlowHeuristicFactory.supportsLanguage(info.getLanguage())).toList();

			// Graphs must be written before the barrier index is modified, as the following
			// comment states; reordering these two calls would advance the barrier past data that
			// is not yet in the index.
			createMethodTaintGraphsAndWriteToIndex(supportedAddedOrChangedElements);
			// update the barrier index after the taint graphs have been written
			barrierIndex.modifyIndex(getSchedulingCommit());
		} catch (StorageException e) {
			// A storage failure is logged and swallowed here, so execute never propagates it even
			// though its signature declares StorageException.
			LOGGER.error(e.toString(), e);
		}
	}

	private void createMethodTaintGraphsAndWriteToIndex(List<TokenElementInfo> elements) throws StorageException {
		CFGConstructor cfgConstructor;
		try {
			cfgConstructor = new CFGConstructor(Collections.emptyList());
		} catch (SolmeRioException e) {
			LOGGER.error(e.toString(), e);
			return;
		}
		Set<String> pathsOfRfcEnabledFiles = getUniformPathsOfRfcEnabledFiles(elements);

		for (TokenElementInfo element : elements) {
			CfgConstructorResult cfgsInElement;
			try {
				cfgsInElement = cfgConstructor.computeCfgForElement(element);
			} catch (SolmeRioException e) {
				LOGGER.error(e.toString(), e);
				continue;
			}

			if (cfgsInElement == null || cfgsInElement.getGraphs() == null) {
				LOGGER.warn("Did not find any control flow graphs on element {}. Ignoring this element completely.",
						element.getUniformPath());
				continue;
			}

			boolean isRfcEnabled = pathsOfRfcEnabledFiles.contains(element.getUniformPath());
			List<MethodTaintGraph> taintGraphs = analyzeControlFlowGraphs(element, cfgsInElement, isRfcEnabled);

			writeMethodTaintGraphsToIndex(element, taintGraphs);
		}
	}

	/**
	 * Checks for all provided files whether they are RFC enabled individually. Uses the meta data stored on the file
	 * to determine whether it is RFC enabled or not.
	 *
	 * @param files to check
	 * @return paths of those files that are RFC enabled
	 */
	private Set<String> getUniformPathsOfRfcEnabledFiles(List<TokenElementInfo> files) {
		// Without any resolved SAP configuration no file is treated as RFC enabled, and the
		// metadata index is not queried at all.
		if (sapSystemIds.isEmpty()) {
			return Collections.emptySet();
		}

		List<String> uniformPathsToLookupInIndex = files.stream().map(BasicTokenElementInfo::getUniformPath)
				.toList();
		List<List<IFileMetadata>> metadataForFiles;
		try {
			metadataForFiles = tokenElementMetadataIndex.getMetadataForFiles(uniformPathsToLookupInIndex);
		} catch (StorageException e) {
			// A lookup failure degrades to "no file is RFC enabled" instead of aborting the whole
			// step.
			LOGGER.warn("Could not determine if ABAP files are RFC-enabled. Assuming false. {}", e.getMessage(), e);
			return Collections.emptySet();
		}

		HashSet<String> result = new HashSet<>();
		for (int i = 0; i < metadataForFiles.size(); i++) {
			List<IFileMetadata> metadataForFile = metadataForFiles.get(i);
			if (metadataForFile.stream()
					.anyMatch(
							metaData -> metaData instanceof AbapFileMetadata abapMetaData && abapMetaData.isRfcEnabled())) {
				// This relies on getMetadataForFiles returning one list per requested path in the
				// same order, so index i of the result matches index i of the path list.
				result.add(uniformPathsToLookupInIndex.get(i));
			}
		}

		return result;
	}

	/**
	 * Analyzes the control flow graphs for all methods in a single element
	 */
	private List<MethodTaintGraph> analyzeControlFlowGraphs(TokenElementInfo element,
															CfgConstructorResult cfgConstructorResult, boolean isRFCEnabledFile) {
		// clear the debug analysis iteration map at start of processing of a new element
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();
		// The caller has already checked that the graph list is not null, so the size call below
		// is safe to make on it.
		List<ControlFlowGraph> cfgs = cfgConstructorResult.getGraphs();

		LOGGER.debug("Got {} CFGs for element {}", cfgs.size(), element.getUniformPath());

		// One converter is built per element and shared by all of its methods, so element text is
		// scanned for line offsets only once.
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());

		Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache = new HashMap<>();
		List<MethodTaintGraph> createdGraphs = new ArrayList<>();
		for (ControlFlowGraph cfg : cfgs) {
			analyzeControlFlowGraph(element, cfg, cfgConstructorResult, rawLineOffsetConverter, cfgResultCache,
					isRFCEnabledFile).ifPresent(createdGraphs::add);
		}

		return createdGraphs;
	}

	/**
	 * Analyzes a given control flow graph.
	 * Returns an optional containing the {@link MethodTaintGraph} created from the analysis.
	 * The returned optional is <b>empty</b> if the analysis fails due to an exception.
	 */
	private Optional<MethodTaintGraph> analyzeControlFlowGraph(TokenElementInfo element, ControlFlowGraph cfg,
															   CfgConstructorResult cfgConstructorResult, LineOffsetConverter rawLineOffsetConverter,
															   Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache,
															   boolean isRFCEnabledFile) {
		String memoryErrorMessage = "Taint propagation analysis failed badly in element " + element.getUniformPath()
				+ ", method " + cfg.getMethodName();
		try {
			Optional<String> message = CfgComplexityFilter.getMessageIfTooComplex(cfg);
			if (message.isPresent()) {
				LOGGER.warn("ignoring CFG for {} since it is too complex. {}", cfg.getMethodName(), message.get());
				return Optional.empty();
			}
			LOGGER.debug("Creating MethodTaintGraph for method {}", cfg.getMethodName());
			// A new analysis object is created per method, but the result cache map is shared
			// across all methods of the element, so results computed for one CFG can be reused
			// while analysing another CFG of the same element.
			MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(
					getSchedulingCommit().getTimestamp(), options, cfgConstructorResult.getGraphs(), cfgResultCache,
					isRFCEnabledFile);

			// The entities and the line offset converter come from the whole element, so locations
			// are computed against the raw element text.
			analysis.analyze(element, cfg, null, cfgConstructorResult.getEntities(),
					rawLineOffsetConverter);

			analysis.analysisAbortMessage.ifPresent(
					abortMessage -> LOGGER.warn("TaintGraphGeneration aborted for method {} in element {}. {}",
							cfg.getMethodName(), element.getUniformPath(), abortMessage));

			// An abort message is only logged; the analysis may still yield a graph, and whatever
			// getResultingTaintGraph returns is used as is.
			return analysis.getResultingTaintGraph();
		} catch (Exception e) {
			LOGGER.error("Taint propagation analysis failed badly in element {}, method {}", element.getUniformPath(),
					cfg.getMethodName(), e);

		} catch (OutOfMemoryError | StackOverflowError e) {
			LOGGER.error(memoryErrorMessage, e);
			throw e;
		}
		return Optional.empty();
	}

	/**
	 * Writes new {@link MethodTaintGraph}s into the index.
	 * Graphs with the same dataflow as the ones already stored in the index are not written.
	 *
	 * @param element       information about the element. Needed for uniform path information and for debug prints.
	 * @param newTaintGraphs the created taint graphs to be written.
	 */
	private void writeMethodTaintGraphsToIndex(TokenElementInfo element,
											   List<MethodTaintGraph> newTaintGraphs) throws StorageException {
		// Skipping the write when the dataflow is unchanged avoids rewriting the index with
		// equivalent graphs for the same path.
		if (doGraphsStoredInIndexHaveSameDataflow(element, newTaintGraphs)) {
			LOGGER.debug("Skipping update of method taint graphs for element {} at {} as they have the same dataflow.",
					element.getUniformPath(), getSchedulingCommit());
			return;
		}
		LOGGER.debug("Storing method taint graphs in index for {} at {}.",
				element.getUniformPath(), getSchedulingCommit());

		methodTaintGraphIndex.setMethodTaintGraphs(element.getUniformPath(), newTaintGraphs);

		// check if the written data can be deserialized correctly
		try {
			// The graphs are read back right after writing so a serialization problem surfaces at
			// write time instead of in a later analysis step; the read result itself is discarded.
			methodTaintGraphIndex.getMethodTaintGraphs(element.getUniformPath());
		} catch (KryoException e) {
			String errorDetailsHint = logDeserializationErrorDetailsInFile(element, e, newTaintGraphs);
			LOGGER.error("Could not deserialize new taint graphs for path " + element.getUniformPath() + " at "
					+ getSchedulingCommit() + ". This will likely lead to consecutive errors in the taint analysis. "
					+ errorDetailsHint, e);
		}
	}

	/**
	 * Checks if compared to the graphs stored in the index the new created graphs would lead to the same dataflow
	 * analyses.
	 */
	private boolean doGraphsStoredInIndexHaveSameDataflow(TokenElementInfo element,
														  List<MethodTaintGraph> newTaintGraphs) throws StorageException {
		try {
			Map<String, MethodTaintGraph> oldTaintGraphs = methodTaintGraphIndex.getMethodTaintGraphs(
					element.getUniformPath());
			return allSameDataflow(oldTaintGraphs, newTaintGraphs);
		} catch (KryoException e) {
			// Just warning is good because the taint analysis does not really depend on old data. i.e. this
			// deserialization error does not lead to any functional errors / errors in the analysis
			String errorDetailsHint = logDeserializationErrorDetailsInFile(element, e, newTaintGraphs);
			LOGGER.warn("Could not deserialize old method taint graphs for element " + element.getUniformPath() + " at "
					+ getSchedulingCommit() + ". This does only affect the performance of this runner but not the "
					+ "results it produces. " + errorDetailsHint, e);
			// Returning false forces a rewrite, which replaces the unreadable stored graphs with
			// freshly serialized ones.
			return false;
		}
	}

	private static boolean allSameDataflow(Map<String, MethodTaintGraph> graphs1, List<MethodTaintGraph> graphs2) {
		// A differing count means methods were added or removed, so the dataflow is treated as
		// changed without further comparison.
		if (graphs2.size() != graphs1.size()) {
			return false;
		}
		for (MethodTaintGraph graph : graphs2) {
			// Stored graphs are keyed by method identifier; a new graph whose method has no stored
			// counterpart counts as a change.
			MethodTaintGraph otherGraph = graphs1.get(graph.getMethodIdentifier());
			if (otherGraph == null || !otherGraph.containsSameDataflowAs(graph)) {
				return false;
			}
		}
		// Equal sizes together with every new graph finding a matching stored graph means the two
		// sets correspond one to one, provided method identifiers in the new list are distinct.
		return true;
	}

	/**
	 * Writes deserialization error details into a {@code TaintGraphDeserialization_[time].log} file in the Melnevo
	 * logs directory.
	 * This is only done when the {@link #ENABLE_DETAILED_DEBUG_LOGS_FOR_KRYO_JVM_FLAG} is set.
	 * If the flag is not set, then returns an empty string.
	 * If the flag is set, then returns a message informing about <b>a possible</b> log file.
	 */
	private String logDeserializationErrorDetailsInFile(TokenElementInfo element,
														KryoException deserializationException,
														List<MethodTaintGraph> createdGraphs) throws StorageException {
		// Boolean.parseBoolean yields false for an unset property, so detailed logs stay off
		// unless the flag is set to "true".
		boolean detailedDebugLogsEnabled = Boolean.parseBoolean(
				System.getProperty(ENABLE_DETAILED_DEBUG_LOGS_FOR_KRYO_JVM_FLAG));
		if (!detailedDebugLogsEnabled) {
			return "";
		}
		String logFileContent = createDeserializationErrorDetails(element, deserializationException, createdGraphs);

		Path logsDir = MelnevoInstallationUtils.getRootPath("logs");
		// The millisecond timestamp keeps separate failures from overwriting each other's log
		// files, except when two occur within the same millisecond.
		String logFileName = "TaintGraphDeserialization_" + System.currentTimeMillis() + ".log";
		Path logFile = logsDir.resolve(logFileName);
		try {
			FileSystemUtils.writeFileUTF8(logFile, logFileContent);
			// Only the file name, not the full path, is reported; the file lives in the
			// installation's logs directory.
			return "Additional information stored in " + logFileName + ".";
		} catch (IOException ex) {
			LOGGER.error("Could not deserialize taint graph for path {}. Could not store additional information in "
					+ "log file", element.getUniformPath(), ex);
			// A failure to write the details file must not hide the original deserialization
			// error, so an empty hint is returned and the caller still logs its own message.
			return "";
		}
	}

	/**
	 * Creates an error message string with additional details to help debug deserialization exceptions thrown by Kryo.
	 * The message contains the created {@link MethodTaintGraph}s for the element and the raw serialized data stored in
	 * the index, base64 encoded.
	 */
	private String createDeserializationErrorDetails(TokenElementInfo element,
													 KryoException deserializationException,
													 List<MethodTaintGraph> createdGraphs) throws StorageException {
		StringWriter stackTrace = new StringWriter();
		deserializationException.printStackTrace(new PrintWriter(stackTrace));
		// Each graph's toString output is appended, with graphs separated by a blank line.
		StringBuffer jsonSerializedGraphs = new StringBuffer();
		for (MethodTaintGraph graph : createdGraphs) {
			jsonSerializedGraphs.append(graph).append("\n\n");
		}
		// MessageFormat formats the placeholders according to their argument types, and single
		// quotes in the pattern would be treated as escape characters, so edits to the template
		// must avoid them.
		return MessageFormat.format(
				"Exception when deserializing Taint graphs\n"
						+ "for file {0}\n"
						+ "at commit {1}\n"
						+ "Current time {2}\n"
						+ "Exception: {3}\n"
						+ "{4}\n"
						+ "\n"
						+ "Graphs for file:\n"
						+ "{5}\n"
						+ "\n"
						+ "Serialized Data:\n"
						+ "{6}\n",
				element.getUniformPath(),
				getSchedulingCommit(),
				Instant.now(),
				deserializationException.getMessage(),
				stackTrace,
				jsonSerializedGraphs,
				Base64.getEncoder().encodeToString(
						methodTaintGraphIndex.getRawSerializedDataForUniformPath(element.getUniformPath()))
		);
	}
}

package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.analysisglobal.MethodTaintGraphAnalyzer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSourceBase;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The analysis step of the taint propagation analyzer. It performs a taint analysis over the set of methods contained
 * in {@link MethodTaintGraphBarrierIndex}. It uses the graphs stored in {@link MethodTaintGraphIndex} as well as
 * {@link MethodTaintGraphWithPaths}s stored in {@link EnrichedMethodTaintGraphIndex} to speed up analysis.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TaintAnalysisRunner extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter for the analysis options to use. */
	public static final String TAINT_ANALYSIS_OPTIONS_PARAMETER = "taint-analysis-options";

	/** Parameter for sanitizer patterns (the sink type prefix can be omitted for generic sanitizers). */
	public static final String SANITIZER_PATTERNS_PARAMETER = "sanitizer-patterns";

	/** The partition in which to put the data-flow findings. */
	public static final String FINDING_PARTITION = "datataint-findings";

	/** Log progress in terms of the remaining queue length. */
	private static final String REMAINING_QUEUE_SIZE_LOG_CONFIG_OPTION = "com.melnevo.taint-analysis.remainingQueueSizeLog";

	/** If this is set to true, the analysis will store extra information for testing purposes. */
	public static boolean storeDebugInfo = false;

	/**
	 * Stores the list of recomputed method taint graphs in the last iteration if Debug is enabled ({@link #storeDebugInfo}).
	 */
	@VisibleForTesting
	public static Collection<String> recomputedMethodIdentifiersInLastIteration = Collections.emptyList();

	/**
	 * Delta of the {@link MethodTaintGraphBarrierIndex}. If it is empty, nothing has to be recomputed.
	 */
	@DeltaSource(MethodTaintGraphBarrierIndex.class)
	private KeyDelta taintGraphBarrierIndexDelta;

	/** Stores all the method-level taint analysis taintgraphs. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodTaintGraphIndex taintGraphIndex;

	/**
	 * Stores the {@link MethodTaintGraphWithPaths} which have paths enriched for the use in global data flow via all
	 * paths between source and sink. Also speeds up iterative analysis by storing influencing method identifiers.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private EnrichedMethodTaintGraphIndex enrichedTaintGraphIndex;

	/** Contains the call references of the input methods graphs. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodCallIndex methodCallIndex;

	/**
	 * Options for the {@link MethodTaintGraphAnalyzer}. See {@link ETaintAnalysisOptions}.
	 */
	@StepParameter(value = TAINT_ANALYSIS_OPTIONS_PARAMETER, optional = true)
	private final Set<String> options = new HashSet<>();

	/** The maximum number of paths collected between a single source-sink pair. */
	@StepParameter("path-limit")
	private int maxPathsBetweenStatements = 100;

	/**
	 * The list of sanitizer patterns. This allows to exclude method calls that return *sanitized* data from taint
	 * paths. The format is {@code <Sink type name>:<Sanitizer method name>}. The prefix can be omitted to allow for
	 * generic patterns that apply to all sink types. Method names are matched case-insensitively.
	 */
	@StepParameter(value = SANITIZER_PATTERNS_PARAMETER, optional = true)
	private final List<String> sanitizerPatterns = new ArrayList<>();

	/**
	 * Mapping of method identifier to identifiers of method it calls. Used as the global call graph and for worklist
	 * generation.
	 */
	private Map<String, Set<String>> calledMethodsMap;

	/** Contains all started {@link PerformanceMonitor}s. */
	private final Map<String, PerformanceMonitor> performanceMonitors = new HashMap<>();

	/** All method identifiers of the methods that have been recomputed or deleted this time. */
	private final Set<String> identifiersOfAffectedMethods = new HashSet<>();

	/**
	 * Stores the {@link MethodTaintGraphWithPaths}s for methods whose taint-analysis paths have to be updated in
	 * the enrichedTaintGraphIndex at the end of this analysis run. Note that we chose a {@link Map} in favor of a
	 * {@link Set} to get rid of all but one updated instances of the same method.
	 */
	private final Map<String, MethodTaintGraphWithPaths> taintGraphsToUpdate = new HashMap<>();

	/**
	 * Starts a {@link PerformanceMonitor} with the given name identifier.
	 *
	 * @see #logPerformance()
	 */
	private void startMonitor(String name) {
		// Each monitor name may be started only once per runner instance, because the map is never
		// cleared. A second start with the same name fails this assertion.
		CCSMAssert.isFalse(performanceMonitors.containsKey(name), "Trying to start an existing performance monitor");
		performanceMonitors.put(name, PerformanceMonitor.create());
	}

	/**
	 * Stops a {@link PerformanceMonitor} with the given name identifier.
	 *
	 * @see #logPerformance()
	 */
	private void stopMonitor(String name) {
		CCSMAssert.isTrue(performanceMonitors.containsKey(name), "Trying to stop an unknown performance monitor");
		performanceMonitors.get(name).stop();
	}

	/**
	 * Logs the measured performances of the monitors.
	 *
	 * @see #startMonitor(String)
	 * @see #stopMonitor(String)
	 */
	private void logPerformance() {
		StringBuilder sb = new StringBuilder("Performance statistics (discarding entries with 0 seconds):\n");
		for (Map.Entry<String, PerformanceMonitor> entry : performanceMonitors.entrySet()) {
			if (!entry.getValue().isStopped()) {
				entry.getValue().stop();
			}
			// Monitors with 0 seconds are skipped to keep the log short. Short phases can
			// therefore be missing from the statistics.
			if (entry.getValue().getSeconds() == 0) {
				continue;
			}
			sb.append("\t");
			sb.append(entry.getKey());
			sb.append(": ");
			sb.append(entry.getValue().getSeconds());
			sb.append(" seconds\n");
		}
		LOGGER.debug(sb.toString());
	}

	@Override
	public void execute() throws StorageException {
		try {
			// Deleted files have their findings removed first, so this happens even when the early
			// return below skips the rest of the run.
			findingsIndex.removeFindingsForPartitionsAndPaths(FINDING_PARTITION,
					contentDelta.getDeletedKeysAsStrings());
			// Without a change in the barrier index, no method graph needs recomputing and the
			// findings stored for existing files stay as they are.
			if (taintGraphBarrierIndexDelta.isEmpty()) {
				return;
			}
	
			Map<String, MethodTaintGraph> taintGraphbyMethodId = taintGraphIndex.getAllMethodTaintGraphs();
			Map<String, MethodTaintGraphWithPaths> enrichedTaintGraphByMethodId = enrichedTaintGraphIndex
					.getAllMethodTaintGraphs();
			List<String> workList = generateWorkList(taintGraphbyMethodId, enrichedTaintGraphByMethodId);
	
			// Graphs on the work list are left out of this map, so the analyzer sees only results
			// from unaffected methods and rebuilds the affected ones. Because the work list is
			// topologically sorted, each callee's new result is in the map before its callers are
			// processed.
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs = getOldGraphsForUnchangedGraphIds(
					new HashSet<>(workList), enrichedTaintGraphByMethodId);
	
			performTaintAnalysis(workList, enrichedMethodTaintGraphs, taintGraphbyMethodId);
	
			if (storeDebugInfo) {
				// used for testing only. Think before using this in other places.
				recomputedMethodIdentifiersInLastIteration = workList;
			}
	
			// This must run after the loop. It writes the graphs collected in taintGraphsToUpdate
			// and removes data for every affected identifier, including deleted methods, which
			// have no new graph.
			enrichedTaintGraphIndex.updateMethodTaintGraphs(taintGraphsToUpdate, identifiersOfAffectedMethods);
	
			// Findings are read back from enrichedTaintGraphIndex, so this must follow the update
			// above or it would report the previous run's paths.
			ListMap<String, IndexFinding> findings = createFindings(workList);
			PairList<String, List<IndexFinding>> values = PairList.fromListMap(findings);
	
			findingsIndex.setFindings(FINDING_PARTITION, values, findingsSchemaIndex.getFindingsSchema());
		} finally {
			// This runs in the finally block so timings are logged even when the run fails.
			// Monitors that are still running are stopped at this point.
			logPerformance();
		}
	}

	/**
	 * Performs a top-sort over all changed and new {@link MethodTaintGraph}s. Returns methods to be analyzed.
	 *
	 * @param methodTaintGraphEntries         new method taint graph entries from the {@link MethodTaintGraphIndex}.
	 * @param enrichedMethodTaintGraphEntries enriched method taint graphs from our index.
	 * @return a sorted list of methods that should be analyzed in the next step.
	 */
	private List<String> generateWorkList(Map<String, MethodTaintGraph> methodTaintGraphEntries,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries) throws StorageException {
		// These read-only views are used for set differences and membership tests. deletedGraphIds
		// below holds identifiers that are enriched but no longer have a base graph.
		UnmodifiableSet<String> allTaintGraphIds = CollectionUtils.asUnmodifiable(methodTaintGraphEntries.keySet());
		UnmodifiableSet<String> allEnrichedTaintGraphIds = CollectionUtils
				.asUnmodifiable(enrichedMethodTaintGraphEntries.keySet());
		// A graph counts as new or changed when its timestamp equals the scheduling commit's
		// timestamp. Graphs from older commits are treated as unchanged.
		UnmodifiableSet<String> newTaintGraphIds = CollectionUtils
				.asUnmodifiable(getGraphsIdsFromCommit(methodTaintGraphEntries, getSchedulingCommit()));
		Set<String> deletedGraphIds = CollectionUtils.differenceSet(allEnrichedTaintGraphIds, allTaintGraphIds);
		// Deleted graphs are removed from the map passed in, so they are absent later in the run
		// as well, including in execute.
		deletedGraphIds.forEach(enrichedMethodTaintGraphEntries::remove);
		calledMethodsMap = loadCalledMethodsMap(methodCallIndex);
		Map<String, Set<String>> callingMethodsMap = invertMethodCallMap(calledMethodsMap);
		// The first closure uses an always-true filter and yields every method that may be
		// affected. Sorting it gives topSortRemoveCycles a fixed input order, so cycle breaking is
		// repeatable.
		List<String> changedMethods = CollectionUtils
				.sort(buildCallingGraphIdentifierClosure(enrichedMethodTaintGraphEntries,
						CollectionUtils.unionSet(deletedGraphIds, newTaintGraphIds), __ -> true, callingMethodsMap));
		// Remove deleted methods from the worklist.
		changedMethods.removeAll(deletedGraphIds);
		// Break cycles with cycle ignore method
		Pair<List<String>, Set<String>> topSorted = CollectionUtils.topSortRemoveCycles(changedMethods,
				method -> callingMethodsMap.get(method), method -> calledMethodsMap.get(method));
		// These methods were dropped to make the call graph acyclic. They and anything reached
		// only through them are left out of this run.
		Set<String> cycleBreakingMethods = topSorted.getSecond();
		// The closure is rebuilt, this time not passing through cycle-breaking methods. Callers
		// reachable only via such a method are therefore not recomputed.
		Set<String> changedMethodsWithoutCycleInfluences = buildCallingGraphIdentifierClosure(
				enrichedMethodTaintGraphEntries, CollectionUtils.unionSet(deletedGraphIds, newTaintGraphIds),
				((Predicate<String>) cycleBreakingMethods::contains).negate(), callingMethodsMap);
		// Only methods that still have a base graph can be analyzed. This removes deleted
		// identifiers and callers that exist only in the call index.
		changedMethodsWithoutCycleInfluences.retainAll(allTaintGraphIds);
		// Filtering the topologically sorted list keeps callees ahead of their callers.
		List<String> workList = CollectionUtils.filter(topSorted.getFirst(),
				changedMethodsWithoutCycleInfluences::contains);
		// Make sure to delete the content-data of deleted methods
		identifiersOfAffectedMethods.addAll(workList);
		// Deleted methods are marked as affected so that their stored enriched data and their
		// files' findings are cleared.
		identifiersOfAffectedMethods.addAll(deletedGraphIds);
		logWorklistSummary(allTaintGraphIds.size(), newTaintGraphIds.size(), deletedGraphIds.size(),
				cycleBreakingMethods, workList.size());

		return workList;
	}

	/**
	 * Logs a summary of the state of the nodes and cycles in the method taint-flow graph.
	 *
	 * @param allMethodTaintGraphIds contains all graph Identifiers
	 * @param newMethodTaintGraphIds new methods compared to previous analysis run.
	 * @param deletedMethodIds       deleted methods compared previous analysis run.
	 * @param cycleBreakingMethods   methods that have been removed to break graph cycles.
	 * @param newMethodChanges       the number of methods that have been affected by the changes.
	 */
	private static void logWorklistSummary(int allMethodTaintGraphIds, int newMethodTaintGraphIds,
			int deletedMethodIds, Set<String> cycleBreakingMethods, int newMethodChanges) {
		LOGGER.info("TaintGraphIndex Summary:\n" + allMethodTaintGraphIds + " taint graphs in total\n"
				+ deletedMethodIds + " deleted graphs\n" + newMethodTaintGraphIds + " new graphs\n" + newMethodChanges
				+ " graphs must be recomputed for commit");
		if (!cycleBreakingMethods.isEmpty()) {
			LOGGER.warn("Found recursive cycles. Ignoring " + cycleBreakingMethods.size() + " methods to break the cycle.");
			String methodNames = StringUtils.concat(cycleBreakingMethods, "\n");
			LOGGER.info("Ignored methods in cycles:\n" + methodNames + "\n");
		}
	}

	/** Loads the call graph from the {@link MethodCallIndex}. */
	private static Map<String, Set<String>> loadCalledMethodsMap(MethodCallIndex callIndex) throws StorageException {
		Map<String, Set<String>> methodsMap = new HashMap<>();
		// Call lists are copied into sets, so a callee listed more than once becomes one edge.
		for (Map.Entry<String, ArrayList<String>> entry : callIndex.getAllMethodCallReferences().entrySet()) {
			methodsMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}
		return methodsMap;
	}

	/**
	 * Inverts the given method call map. The original map maps method M to set S if the methods in S are called by M.
	 * The inverted map maps method M to set S if the methods in S call M.
	 *
	 * @return the inverted method call map.
	 */
	private static Map<String, Set<String>> invertMethodCallMap(Map<String, Set<String>> calledMethodsMap) {
		Map<String, Set<String>> callingMethodsMap = new HashMap<>();
		for (Map.Entry<String, Set<String>> entry : calledMethodsMap.entrySet()) {
			String callingMethod = entry.getKey();
			for (String calledMethod : entry.getValue()) {
				// Callees that call nothing themselves still become keys, mapped to their callers.
				// Methods that no one calls have no entry at all.
				callingMethodsMap.computeIfAbsent(calledMethod, k -> new HashSet<>()).add(callingMethod);
			}
		}
		return callingMethodsMap;
	}

	/**
	 * Performs the main taint analysis loop over the given worklist. Main outcome of this method is the collection
	 * of updated graphs in {@link #taintGraphsToUpdate} and the affected method identifiers. Side-results include
	 * updating the {@link PerformanceMonitor}s.
	 *
	 * @param workList                  to be processed
	 * @param enrichedMethodTaintGraphs enriched taint graphs which are updated during the analysis.
	 * @param methodTaintGraphEntries   method taint graphs from the {@link MethodTaintGraphIndex}.
	 */
	private void performTaintAnalysis(List<String> workList,
									  Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
									  Map<String, MethodTaintGraph> methodTaintGraphEntries) {
		int workListSize = workList.size();
		startMonitor("taintAnalysisLoop");
		// Option names that are not ETaintAnalysisOptions constants are handled by
		// EnumUtils.valuesOf, not checked here. The analyzer shares calledMethodsMap with this
		// runner.
		MethodTaintGraphAnalyzer graphAnalyzer = new MethodTaintGraphAnalyzer(calledMethodsMap, getSchedulingCommit(),
				EnumUtils.valuesOf(ETaintAnalysisOptions.class, options), maxPathsBetweenStatements);
		List<String> uniformPathsForSinkLocations = new ArrayList<>();
		int i = 0;
		while (i < workListSize) {
			String currentMethodId = workList.get(i);
			// This system property is read on every iteration, so progress logging can be turned
			// on while the analysis runs.
			if (Boolean.getBoolean(REMAINING_QUEUE_SIZE_LOG_CONFIG_OPTION)) {
				LOGGER.info("TaintAnalysis WorkQueue remaining: " + (workListSize - i) + " of " + workListSize
						+ " Current: " + currentMethodId);
			}
			// Every work-list entry is guaranteed to have a base graph, because generateWorkList
			// kept only identifiers found in allTaintGraphIds.
			MethodTaintGraph currentEntry = methodTaintGraphEntries.get(currentMethodId);
			try {
				analyzeMethodTaintGraph(currentEntry, enrichedMethodTaintGraphs, graphAnalyzer);
				updateEnrichedTaintGraphIndex(enrichedMethodTaintGraphs, uniformPathsForSinkLocations, currentEntry);
				++i;
			} catch (OutOfMemoryError e) {
				LOGGER.error("Memory error while processing graph " + currentEntry.getMethodIdentifier(), e);
				throw e;
			} catch (StackOverflowError e) {
				LOGGER.error("StackOverflowError while processing graph " + currentEntry.getMethodIdentifier(), e);
				throw e;
			}
		}
		stopMonitor("taintAnalysisLoop");
	}

	/**
	 * Calls the {@link MethodTaintGraphAnalyzer} to enrich the {@link MethodTaintGraph} with taintPaths
	 * obtained via traversal. Also handles the update for influencing method identifiers.
	 *
	 * @param methodTaintGraph                graph to analyze.
	 * @param enrichedMethodTaintGraphEntries {@link MethodTaintGraphWithPaths}s that get updated if necessary.
	 * @param graphAnalyzer                   main taint finding algorithms.
	 */
	private void analyzeMethodTaintGraph(final MethodTaintGraph methodTaintGraph,
										 Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries,
										 MethodTaintGraphAnalyzer graphAnalyzer) {
		String methodId = methodTaintGraph.getMethodIdentifier();
		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			LOGGER.debug("TaintAnalysis: processing " + methodId);
		}
		graphAnalyzer.processMethodTaintGraph(methodTaintGraph, enrichedMethodTaintGraphEntries);
		// The analyzer may produce no enriched graph for a method. Influencing identifiers are
		// recorded only for methods that have one; the next run uses them to find methods affected
		// by callee changes.
		if (enrichedMethodTaintGraphEntries.containsKey(methodId)) {
			enrichedMethodTaintGraphEntries.get(methodId)
				.addInfluencingMethodIdentifiers(calledMethodsMap.getOrDefault(methodId, CollectionUtils.emptySet()));
		}
	}

	/**
	 * Records the modified {@link MethodTaintGraphWithPaths} of the current entry in {@link #taintGraphsToUpdate}.
	 * If there is none, the method is only marked as affected.
	 *
	 * @param enrichedMethodTaintGraphEntries contains elements where update necessary
	 * @param uniformPathsForSinkLocations  collects the uniform paths of the sinks of updated graphs.
	 * @param currentEntry                  the {@link MethodTaintGraph} current processed by the analysis.
	 */
	private void updateEnrichedTaintGraphIndex(Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries,
			List<String> uniformPathsForSinkLocations, MethodTaintGraph currentEntry) {
		if (enrichedMethodTaintGraphEntries.containsKey(currentEntry.getMethodIdentifier())) {
			MethodTaintGraphWithPaths enrichedMethodTaintGraph = enrichedMethodTaintGraphEntries
				.get(currentEntry.getMethodIdentifier());
			taintGraphsToUpdate.put(currentEntry.getMethodIdentifier(), enrichedMethodTaintGraph);
			uniformPathsForSinkLocations.addAll(enrichedMethodTaintGraph.getUniformPathsOfSinks());
		} else {
			// A method without an enriched graph is only marked as affected, so any old stored
			// data for it is removed.
			identifiersOfAffectedMethods.add(currentEntry.getMethodIdentifier());
		}
	}

	/**
	 * Filters for old {@link MethodTaintGraphWithPaths}s that are not affected by the new update and therefore
	 * already have up-to-date data stored in the {@link EnrichedMethodTaintGraphIndex}.
	 *
	 * @param potentiallyChangedGraphIds identifiers of graphs to exclude.
	 * @param enrichedMethodTaintGraphEntries entries from the index.
	 * @return a map from method identifiers to the unaffected {@link MethodTaintGraphWithPaths}s.
	 */
	private static Map<String, MethodTaintGraphWithPaths> getOldGraphsForUnchangedGraphIds(
			Set<String> potentiallyChangedGraphIds,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries) {
		// Identifiers from the work list are left out, so their old enriched graphs can never be
		// used again.
		return enrichedMethodTaintGraphEntries.entrySet().stream()
				.filter(entry -> !potentiallyChangedGraphIds.contains(entry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Creates a {@link TokenElementInfo} scope and the findings for each graph identified as potentially changed.
	 * Uniform paths of affected methods are included with empty finding lists.
	 *
	 * @param potentiallyChangedGraphIds contains the MethodTaintGraphIds that were modified compared to previous analysis.
	 * @return map of uniform path to findings.
	 */
	private ListMap<String, IndexFinding> createFindings(List<String> potentiallyChangedGraphIds)
			throws StorageException, AssertionError {
		Map<ETaintSinkType, Set<String>> sanitizersBySinkType = readSanitizerPatterns(sanitizerPatterns);
		// Several methods in one file give the same uniform path, so duplicates are removed to
		// process each file once.
		List<String> uniformPathsOfPotentiallyChangedGraphs = potentiallyChangedGraphIds.stream()
				.map(TaintAnalysisUtils::getUniformPathFromMethodIdentifier)
				.distinct()
				.collect(Collectors.toList());
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// Every affected file starts with an empty list, so files whose findings all disappeared
		// are overwritten with nothing.
		identifiersOfAffectedMethods.stream()
			.map(TaintAnalysisUtils::getUniformPathFromMethodIdentifier)
			.distinct()
			.forEach(path -> findings.addAll(path, new ArrayList<>()));
		Map<String, TokenElementInfo> scope = new HashMap<>();
		PairList<String, TokenElementInfo> uniformPathsAndTokenElements = PairList
				.zip(uniformPathsOfPotentiallyChangedGraphs,
					 getContentIndexCache().getValues(uniformPathsOfPotentiallyChangedGraphs));
		for (Pair<String, TokenElementInfo> pathAndElement : uniformPathsAndTokenElements) {
			TokenElementInfo tokenElement = pathAndElement.getSecond();
			// When no TokenElementInfo exists, the path is logged and left out of scope.
			// createFinding then drops any findings whose source is in that file.
			if (tokenElement != null) {
				scope.put(tokenElement.getUniformPath(), tokenElement);
			} else {
				// This lookup only serves the log message. The Optional is printed as it stands.
				Optional<String> originGraphId = potentiallyChangedGraphIds.stream()
						.filter(graphId -> TaintAnalysisUtils.getUniformPathFromMethodIdentifier(graphId)
								.equals(pathAndElement.getFirst())).findAny();
				LOGGER.error("Did not find TokenElementInfo for uniform path: " + pathAndElement.getFirst()
						+ " derived from graphID " + originGraphId);
			}
		}
		for (String potentiallyChangedUniformPath : uniformPathsOfPotentiallyChangedGraphs) {
			// Findings are grouped by the source's uniform path. A file on the work list can
			// therefore also get findings for other files whose source is located there.
			findings.addAll(createFindingsForGraphs(sanitizersBySinkType, scope, potentiallyChangedUniformPath));
		}
		return findings;
	}

	/**
	 * Creates findings for all enriched graphs stored for the given uniform path.
	 *
	 * @param sanitizersBySinkType                     sanitizer methods to exclude
	 * @param scope                                    a map from uniform paths to {@link TokenElementInfo}s to enable creation of findings.
	 * @param potentiallyChangedUniformPath uniform path whose graphs are processed.
	 * @throws StorageException if the enriched graphs cannot be retrieved.
	 */
	private ListMap<String, IndexFinding> createFindingsForGraphs(
			Map<ETaintSinkType, Set<String>> sanitizersBySinkType, Map<String, TokenElementInfo> scope,
			String potentiallyChangedUniformPath) throws StorageException, AssertionError {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// The changed path gets an empty list even if no finding remains, so old findings for it
		// are replaced.
		findings.addAll(potentiallyChangedUniformPath, new ArrayList<>());
		for (MethodTaintGraphWithPaths enrichedGraph : enrichedTaintGraphIndex
				.getMethodTaintGraphs(potentiallyChangedUniformPath).values()) {
			for (Map.Entry<Pair<TaintGraphSourceBase, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPathsEntry : enrichedGraph
					.getTaintPaths().entrySet()) {
				List<List<TaintGraphReferenceBase>> filteredPaths = filterUnsanitizedPaths(taintPathsEntry.getValue(),
						sanitizersBySinkType);
				// Nodes without a location are removed after sanitizer filtering, because the sink
				// check below needs the sink to be the last element.
				filteredPaths = filterNodesWithoutLocations(filteredPaths);
				TaintGraphSourceBase source = taintPathsEntry.getKey().getFirst();
				// Findings are keyed by the source's file, not by the file being processed.
				String uniformPath = source.getLocation().getUniformPath();
				Optional<IndexFinding> finding = createFinding(source, taintPathsEntry.getKey().getSecond(),
						scope.get(uniformPath), filteredPaths);
				if (finding.isPresent()) {
					findings.add(uniformPath, finding.get());
				}
			}
		}
		return findings;
	}

	/** Filters any {@link TaintGraphReferenceBase}s that do not have an associated location out of the paths. */
	private static List<List<TaintGraphReferenceBase>> filterNodesWithoutLocations(
			List<List<TaintGraphReferenceBase>> paths) {
		List<List<TaintGraphReferenceBase>> newPaths = new ArrayList<>();
		for (List<TaintGraphReferenceBase> path : paths) {
			newPaths.add(path.stream()
					.filter(node -> node.getLocation() != null).collect(Collectors.toList()));
		}
		return newPaths;
	}

	/**
	 * Parses a list of sanitizer patterns in the format specified in {@link #SANITIZER_PATTERNS_PARAMETER} and returns
	 * them as map sorted by the sink types.
	 */
	private static Map<ETaintSinkType, Set<String>> readSanitizerPatterns(Collection<String> sanitizerPatterns) {
		Map<String, ETaintSinkType> nameToSinkType = new HashMap<>();
		Map<ETaintSinkType, Set<String>> patternMap = new HashMap<>();
		for (ETaintSinkType type : ETaintSinkType.values()) {
			patternMap.put(type, new HashSet<>());
			nameToSinkType.put(type.name(), type);
		}
		for (String pattern : sanitizerPatterns) {
			// Text after the last colon is the method name, and text before the first colon is the
			// sink type. For "SQL:escape", the type is "SQL" and the method is "escape". A pattern
			// with no colon applies to every sink type.
			String methodName = StringUtils.getLastPart(pattern, ":").trim();
			int colonIndex = pattern.indexOf(":");
			if (colonIndex == -1) {
				for (ETaintSinkType type : ETaintSinkType.values()) {
					// Names are lower-cased here and in isSanitizerCall, which makes the match
					// case-insensitive.
					patternMap.get(type).add(methodName.toLowerCase());
				}
			}
			else {
				String typeName = pattern.substring(0, colonIndex);
				// The type name must match the enum constant name exactly and is case-sensitive.
				// Unknown types are logged and ignored.
				if (nameToSinkType.containsKey(typeName)) {
					patternMap.get(nameToSinkType.get(typeName)).add(methodName.toLowerCase());
				} else {
					LOGGER.warn("Unknown sink type name \"" + typeName + "\" in sanitizer pattern. Valid names are: "
							+ nameToSinkType.keySet());
				}
			}
		}
		return patternMap;
	}

	/**
	 * Returns the paths from the given set of {@code taintPaths} (for a single source-sink pair) that do *not* pass
	 * through any of the sanitizer methods for the sink type.
	 */
	private static List<List<TaintGraphReferenceBase>> filterUnsanitizedPaths(Set<List<TaintGraphReferenceBase>> taintPaths,
			Map<ETaintSinkType, Set<String>> sanitizersBySinkType) {
		// A null set of paths yields an empty list, so createFinding reports nothing.
		if (taintPaths == null) {
			return Collections.emptyList();
		}
		List<List<TaintGraphReferenceBase>> filteredPaths = new ArrayList<>();
		for (List<TaintGraphReferenceBase> path : taintPaths) {
			// Every path must end in a sink. An empty path would fail here, because path.size() -
			// 1 is negative.
			CCSMAssert.isInstanceOf(path.get(path.size() - 1), TaintGraphSink.class);
			TaintGraphSink sink = (TaintGraphSink) path.get(path.size() - 1);
			Set<String> sanitizers = sanitizersBySinkType.get(sink.getSinkType());
			boolean skipPath = false;
			for (TaintGraphReferenceBase pathNode : path) {
				// Only method return values are checked for sanitizers. One sanitizer call
				// anywhere on the path drops the whole path.
				if (pathNode instanceof MethodCallReturnValueReference && isSanitizerCall(
						((MethodCallReturnValueReference) pathNode).getMethodCallReference(), sanitizers)) {
					skipPath = true;
					break;
				}
			}
			if (!skipPath) {
				filteredPaths.add(path);
			}
		}
		// Sort the paths so that we always get the same order (iteration over the set is not deterministic),
		// so that the one representative findings is not changing from commit to commit without changing the code.
		filteredPaths.sort(Comparator.comparing(Object::toString));
		return filteredPaths;
	}

	private static boolean isSanitizerCall(MethodCallReference callReference, Set<String> sanitizers) {
		return sanitizers.contains(callReference.getMethodName().toLowerCase());
	}

	/**
	 * Returns a {@link Set} of all graph-Ids whose graphs have the timestamp of the given commit.
	 *
	 * @param methodTaintGraphIndexEntries entries in the index
	 * @param commit                       specifying which graphs to retrieve
	 * @return an empty set if no graph has the timestamp of the commit.
	 */
	private static Set<String> getGraphsIdsFromCommit(Map<String, MethodTaintGraph> methodTaintGraphIndexEntries,
													  CommitDescriptor commit) {
		HashSet<String> commitEntryKeys = new HashSet<>();
		for (Map.Entry<String, MethodTaintGraph> entry : methodTaintGraphIndexEntries.entrySet()) {
			// Timestamps are compared exactly, so only graphs written for this exact commit count
			// as new.
			if (entry.getValue().getTimestamp() == commit.getTimestamp()) {
				commitEntryKeys.add(entry.getKey());
			}
		}
		return commitEntryKeys;
	}

	/** Extends the identifiers using the given call graph. */
	private static Set<String> buildCallingGraphIdentifierClosure(
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphEntries,
			Collection<String> changedMethods, Predicate<String> includeGraph,
			Map<String, Set<String>> callingMethodsMap) {
		Set<String> callingGraphIdentifiers = new HashSet<>(changedMethods);
		// Add all graphs that were newly influenced by modified graphs
		callingGraphIdentifiers.addAll(
				enrichedMethodTaintGraphEntries.entrySet().stream()
						.filter(entry -> includeGraph.test(entry.getKey()))
						.filter(entry -> !CollectionUtils.intersectionSet(
								entry.getValue().getInfluencingMethodIdentifiers(), changedMethods).isEmpty())
						.map(Map.Entry::getKey)
						.collect(Collectors.toSet()));
		// Recursive add all methods that call the potentially changed taintGraphs
		Queue<String> worklist = new ArrayDeque<>();
		worklist.addAll(callingGraphIdentifiers);
		while (!worklist.isEmpty()) {
			Set<String> callingMethods = callingMethodsMap.getOrDefault(worklist.remove(), Collections.emptySet());
			for (String callingMethod : callingMethods) {
				// The includeGraph test stops the traversal at excluded methods, so it does not
				// continue beyond them. Checking membership before adding keeps cycles from
				// looping.
				if (!callingGraphIdentifiers.contains(callingMethod) && includeGraph.test(callingMethod)) {
					callingGraphIdentifiers.add(callingMethod);
					worklist.add(callingMethod);
				}
			}
		}
		return callingGraphIdentifiers;
	}

	/**
	 * Creates a {@link IndexFinding} for a single taint path entry of a {@link MethodTaintGraphWithPaths}.
	 *
	 * @param source source of the taint paths. Used for getting the location in the finding.
	 * @param sink sink of the taint paths. Determines the finding group, message and rule name.
	 * @param sourceTokenElement the {@link TokenElementInfo} of the source's uniform path.
	 * @param filteredPaths all the paths between source and sink that survived the filtering process.
	 * @return absent when no paths exist or a missing or wrong {@link TokenElementInfo} is provided.
	 */
	private static Optional<IndexFinding> createFinding(TaintGraphSourceBase source, TaintGraphSink sink,
			TokenElementInfo sourceTokenElement,
			List<List<TaintGraphReferenceBase>> filteredPaths) {
		// Paths that were all sanitized produce no finding. This check comes before the scope
		// checks, so such cases are never logged as errors.
		if (filteredPaths.isEmpty()) {
			return Optional.empty();
		}
		if (sourceTokenElement == null) {
			LOGGER.error("Did not find an ITokenResource in scope for uniform path "
					+ sink.getLocation().getUniformPath() + ". Ignoring taint finding for source " + source + ".");
			return Optional.empty();
		}
		// The scope key must match the source file. A mismatch means the finding's location would
		// fall in the wrong file, so the finding is dropped.
		if (!sourceTokenElement.getUniformPath().equals(source.getLocation().getUniformPath())) {
			LOGGER.error("ITokenResource " + sourceTokenElement.getUniformPath()
					+ " for source did not match the uniform path of the source "
					+ source.getLocation().getUniformPath() + " Ignoring taint finding for source.");
			return Optional.empty();
		}
		String message = sink.getFindingMessage(source);
		IndexFinding finding = new IndexFinding(sink.getSinkType().getFindingGroupName(), "Dataflow", message,
				source.getLocation());
		// All surviving paths for one source-sink pair are merged into a single finding.
		finding.setStatementPath(mergeStatementPaths(filteredPaths));
		finding.setProperty("Rule name", sink.getSinkType().toString());
		return Optional.of(finding);
	}

	/**
	 * Merges the given statement paths into a joint graph.
	 *
	 * @param filteredPaths the paths to merge.
	 * @return the joint graph.
	 */
	private static List<StatementPathElement> mergeStatementPaths(List<List<TaintGraphReferenceBase>> filteredPaths) {
		List<StatementPathElement> statementPath = new ArrayList<>();
		// Each distinct reference maps to its index in statementPath, so a node shared by several
		// paths appears once. Two paths A-B-C and A-D-C give 4 elements, and C has predecessors 1
		// and 3.
		Map<TaintGraphReferenceBase, Integer> refMap = new HashMap<>();
		for (List<TaintGraphReferenceBase> path : filteredPaths) {
			for (int i = 0; i < path.size(); i++) {
				TaintGraphReferenceBase reference = path.get(i);
				StatementPathElement pathElement;
				if (refMap.containsKey(reference)) {
					pathElement = statementPath.get(refMap.get(reference));
				}
				else {
					pathElement = new StatementPathElement(new HashSet<>(), reference.getLocation(),
							reference.toFindingDescription());
					statementPath.add(pathElement);
					refMap.put(reference, statementPath.size() - 1);
				}
				if (i > 0) {
					// The previous node was registered in an earlier step, so its index always
					// exists. Edges repeated across paths are added again on each occurrence.
					pathElement.addPredecessorPathElement(refMap.get(path.get(i - 1)));
				}
			}
		}
		return statementPath;
	}
}

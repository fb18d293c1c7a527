/*
 * Runs a forward dataflow analysis over one method's control flow graph and turns the state at the
 * exit node into a MethodTaintGraph. initializeAnalysis records the analysed CFG, lets the base
 * class build the work stack, and hands cached results of the same file's initializer CFGs to a
 * MethodTaintAnalysisInitializer. Each node is then processed by a fresh
 * MethodTaintAnalysisNodeHandler with its own SSAcreator, while join and addToOutState merge
 * states through one shared TaintInfluenceMap. getResult derives the exit facts, and
 * finalizeAnalysis may add remote-function-call sources for function parameters, builds the graph
 * and caches results of initializer CFGs. An initializer's result is only visible to a method's
 * analysis if that initializer was analysed earlier with the same cache map.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphRemoteFunctionCallSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A data flow analysis that operates on a single method's control flow graph, and creates a
 * {@link MethodTaintGraph} as a result. The method taint graph describes influences between any of the following
 * references (i.e. tainted entities): parameters, fields, statics, return, local variable (within the context of the
 * scope to allow local analysis steps)
 */
public class MethodTaintGraphGenerationAnalysis
        extends DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> {


    /**
     * Used only by statistics, and only for runs longer than a minute or runs that failed.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Object for analysis internal bookkeeping of taint influences to references
     * <p>
     * This gets collected during local analysis for the complete analyzed method and filtered at the end.
     */
    private final TaintInfluenceMap influenceMap = new TaintInfluenceMap();
    /**
     * OR-ed with the meta-comment check in isAbapFileWithRFCEnablement, so true enables parameter
     * source injection even when the file text has no such meta comment.
     */
    private final boolean isRfcEnabledAbapFile;

    /**
     * Debugging & testing: enables certain parts of the analysis
     */
    private final EnumSet<ETaintAnalysisOptions> options;
    /**
     * The CFG that is analysed.
     */
    private ControlFlowGraph analyzedCfg;
    /**
     * Caller-supplied map shared across analyses: finalizeAnalysis writes to it only for
     * initializer CFGs, and initializeAnalysis reads from it.
     */
    private final Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache;

    /**
     * Sentinel that the node handler can return for infeasible paths; isFeasible compares by
     * identity, so only this exact instance counts as infeasible.
     */
    private final MethodTaintGraphGenerationAnalysisState infeasibleState = new MethodTaintGraphGenerationAnalysisState(
            new ControlFlowNode(),
            "dummyMethodIdentifier");

    /**
     * Passed unchanged into MethodTaintGraph.fromMap when the graph is built.
     */
    private final long commitTimestamp;

    /**
     * Stays empty unless statistics reports an unsuccessful run.
     */
    public Optional<String> analysisAbortMessage = Optional.empty();

    /**
     * Every CFG of the current file; initializeAnalysis scans it for initializer code.
     */
    private final List<ControlFlowGraph> allGraphs;

    /**
     * Null until finalizeAnalysis runs, which getResultingTaintGraph exposes as an empty Optional.
     */
    private MethodTaintGraph resultingTaintGraph;

    /**
     * Set to true once an analysis was aborted
     */
    public static boolean debugAnalysisWasAborted = false;

    /**
     * Debug info: how many iterations the analysis of each method took
     */
    public static Map<String, Integer> debugAnalysisIterationPerMethod = new HashMap<>();

    /**
     * The list and map are stored as given; because cfgResultCache is shared with the caller,
     * results cached here are visible to the caller and to other analyses using the same map.
     */
    public MethodTaintGraphGenerationAnalysis(long commitTimestamp, EnumSet<ETaintAnalysisOptions> options,
                                              List<ControlFlowGraph> allGraphs,
                                              Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache,
                                              boolean isRfcEnabledAbapFile) {
        super();
        this.options = options;
        this.commitTimestamp = commitTimestamp;
        this.allGraphs = allGraphs;
        this.cfgResultCache = cfgResultCache;
        this.isRfcEnabledAbapFile = isRfcEnabledAbapFile;
    }

    @Override
    public EDirection getDirection() {
        return EDirection.FORWARD;
    }

    @Override
    protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
        return new DataFlowGraph(controlFlowGraph);
    }

    @Override
    /** create the start state of the analysis */
    protected MethodTaintGraphGenerationAnalysisState getDefaultState(ControlFlowNode node) {
        // Reads analyzedCfg, so this only works after initializeAnalysis has set it.
        String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
                this.analyzedCfg.getMethodName());
        return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
    }

    @Override
    protected MethodTaintGraphGenerationAnalysisState transform(ControlFlowNode cfgNode,
                                                                MethodTaintGraphGenerationAnalysisState inState) {

        // Created for each transform call, so its counter starts again at every node visit;
        // visiting node 7 twice yields the same indices "7", "7-1", and so on, each time.
        SSAcreator ssaCreatorForNode = new SSAcreator(cfgNode.getId());
        // Rebuilt for each node, but every handler shares the same influenceMap and
        // infeasibleState, so influences recorded here accumulate across the whole method.
        MethodTaintAnalysisNodeHandler nodeHandler = new MethodTaintAnalysisNodeHandler(
                this.options,
                infeasibleState,
                getElement(),
                offsetTransformer,
                rawLineOffsetConverter,
                ssaCreatorForNode,
                analyzedCfg,
                influenceMap);

        MethodTaintGraphGenerationAnalysisState outState = nodeHandler.processNode(cfgNode, inState);

        // A local constant; the tracing block below runs only when this is changed to true.
        boolean debug = false;
        if (debug) {
            String location = "no location";
            if (!cfgNode.getTokens().isEmpty()) {
                location = TaintAnalysisUtils
                        .createLocationForTokens(cfgNode.getTokens(), element, offsetTransformer, rawLineOffsetConverter)
                        .toString();
            }

            System.out.println(
                    "transform on CFG Node " + cfgNode.getId() + ": " + cfgNode + "@"
                            + location);
            System.out.println("INPUT State : " + inState);
            System.out.println("OUTPUT State: " + outState);
            System.out.println();
        }

        return outState;
    }

    /**
     * Resolves each name through getReference, so names without a reference yet get a new LOCAL
     * reference registered in the passed state as a side effect.
     */
    public static Set<TaintGraphReferenceBase> getReferences(Set<String> set,
                                                             MethodTaintGraphGenerationAnalysisState state,
                                                             MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator) {
        Set<TaintGraphReferenceBase> references = new HashSet<>();
        for (String variableName : set) {
            references.add(getReference(variableName, state, ssaCreator));
        }
        return references;
    }

    public static TaintGraphReferenceBase getReference(String variableName,
                                                       MethodTaintGraphGenerationAnalysisState state,
                                                       MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator) {
        // Reusing the existing reference keeps every use of a name within one state tied to the
        // same SSA version; only unknown names get a fresh version.
        if (state.containsReferenceFor(variableName)) {
            return state.getReferenceFor(variableName);
        }

        // A new LOCAL reference takes the creator's next SSA index and is stored in the given
        // state, so a second lookup of the same name returns it.
        VariableTaintGraphReference local = new VariableTaintGraphReference(variableName, ssaCreator.getNextSSA(),
                TaintGraphReferenceBase.EReferenceType.LOCAL, null,
                state.getMethodIdentifier());
        state.putReferenceFor(variableName, local);
        return local;
    }

    @Override
    protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
        // Set before anything else because getDefaultState, join and statistics all read the
        // method name from this field.
        this.analyzedCfg = cfg;

        Deque<WorkItem> initialWorkItemStack = super.initializeAnalysis(cfg);

        // iterate over all CFGs in the current file for collecting initialiser method taint graphs
        var analyisResultForInitializerMethods = new HashSet<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>();
        // Initializer CFGs with no cached result yet are skipped, so their influences are simply
        // not seeded into this method.
        for (ControlFlowGraph fileCFG : allGraphs) {
            if (fileCFG.isInitializerCode()) {
                DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getCFGAnalyisResult(
                        fileCFG);
                if (result != null) {
                    analyisResultForInitializerMethods.add(result);
                }
            }
        }

        MethodTaintAnalysisInitializer initializer = new MethodTaintAnalysisInitializer(getElement(),
                this.options);
        // The initializer adds its start items to the same stack that the base class created.
        initializer.initializeAnalysis(cfg, initialWorkItemStack, analyisResultForInitializerMethods);

        return initialWorkItemStack;
    }

    @Override
    public IDataflowFindingsCreator<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> createFindingsCreator(
            List<IFalsePositiveFilter> filters) {
        // No findings are produced here; the outcome is read through getResultingTaintGraph
        // instead.
        return IDataflowFindingsCreator.createNoOpFindingCreator();
    }

    @Override
    protected DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getResult(
            ControlFlowGraph cfg,
            Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) {

        Map<ControlFlowNode, Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> finalNodeMap = new HashMap<>();

        // If the exit node has no out state, for example because it was never reached, the result
        // has no entry and finalizeAnalysis falls back to an empty map.
        if (outStates.get(cfg.getExitNode()) != null) {
            MethodTaintGraphGenerationAnalysisState finalState = outStates.get(cfg.getExitNode());

            // The exit facts come from the shared influence map combined with the final state's
            // reference map and its method call references.
            finalNodeMap.put(cfg.getExitNode(),
                    MethodTaintGraph.clearLocalReferences(
                            this.influenceMap.getUnmodifiableInnerMap(),
                            finalState.getUnmodifiableReferenceMap(),
                            finalState.getMethodCallReferences())
            );
        }

        return new DataflowAnalysisResult<>(cfg, finalNodeMap);
    }

    @Override
    protected void finalizeAnalysis(ControlFlowGraph cfg,
                                    DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {
        // Null when getResult stored nothing for the exit node; the empty map then yields a graph
        // with no influences and makes the injection loop a no-op.
        Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> resultMap = result.getFacts()
                .getSecondMap(cfg.getExitNode());
        if (resultMap == null) {
            resultMap = Collections.emptyMap();
        }

        String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
                cfg.getMethodName());
        // Either option enables injection; each one then governs only its own parameter kind
        // inside injectSourceReferencesForFunctionParameters.
        boolean rfcSourceGenerationForExporting = options
                .contains(ETaintAnalysisOptions.TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
        boolean rfcSourceGenerationForOthers = options
                .contains(ETaintAnalysisOptions.TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
        boolean hasSourceGenerationForFunctionParametersFeatureEnabled = rfcSourceGenerationForOthers
                || rfcSourceGenerationForExporting;
        // Injection needs three things at once: an enabled option, a first entity of subtype
        // "function", and an RFC-enabled file.
        if (hasSourceGenerationForFunctionParametersFeatureEnabled
                && ((ShallowEntity) this.controlFlowGraph.getEntities().get(0)).getSubtype().equals("function")
                && this.isAbapFileWithRFCEnablement(this.element.getText())) {
            injectSourceReferencesForFunctionParameters(resultMap, methodIdentifier, rfcSourceGenerationForOthers,
                    rfcSourceGenerationForExporting);
        }

        // Built from the map after injection, so added remote-function-call sources become part of
        // the graph.
        this.resultingTaintGraph = MethodTaintGraph.fromMap(methodIdentifier, resultMap, this.commitTimestamp);

        // Only initializer CFGs actually end up in the cache; see putCFGAnalyisResult.
        this.putCFGAnalyisResult(cfg, result);
    }

    private boolean isAbapFileWithRFCEnablement(String fileContents) {
        // True if either the file text carries the RFC meta comment or the constructor flag was
        // set.
        return AbapCheckUtils.hasMetaCommentForRfcEnablement(fileContents) || this.isRfcEnabledAbapFile;
    }

    /**
     * Mutates the sets of resultMap in place, so they must be modifiable. For each set, parameters
     * at SSA index "0" get a remote-function-call source added beside them. Example: a set holding
     * an IMPORTING parameter P at index "0", with the non-exporting option on, gains a source
     * named P at P's location.
     */
    private static void injectSourceReferencesForFunctionParameters(
            Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> resultMap, String methodIdentifier,
            boolean rfcSourceGenerationForOthers, boolean rfcSourceGenerationForExporting) {
        for (Set<TaintGraphReferenceBase> influenceSources : resultMap.values()) {
            // The matching parameters are copied into a list first, so adding sources to
            // influenceSources below does not disturb the iteration.
            List<TaintGraphReferenceBase> parameterInfluenceSources = CollectionUtils.filter(influenceSources,
                    influenceSource -> influenceSource.getType() == TaintGraphReferenceBase.EReferenceType.PARAMETER
                            && influenceSource.getSsaIndex().equals("0"));
            for (TaintGraphReferenceBase parameterInfluenceSource : parameterInfluenceSources) {
                // Assumes every reference of type PARAMETER is a TaintGraphParameter, and below
                // that its location is a TextRegionLocation.
                TaintGraphParameter parameter = (TaintGraphParameter) parameterInfluenceSource;
                // EXPORTING is checked first, so a parameter that also has IMPORTING, CHANGING or
                // TABLES is treated only as exporting.
                if (parameter.hasAnyModifierOf(TaintGraphParameter.EParameterModifier.EXPORTING)) {
                    if (rfcSourceGenerationForExporting) {
                        influenceSources
                                .add(new TaintGraphRemoteFunctionCallSource(parameterInfluenceSource.getReferenceName(),
                                        (TextRegionLocation) parameterInfluenceSource.getLocation(), methodIdentifier));
                    }
                } else if (parameter.hasAnyModifierOf(TaintGraphParameter.EParameterModifier.IMPORTING,
                        TaintGraphParameter.EParameterModifier.CHANGING, TaintGraphParameter.EParameterModifier.TABLES)) {
                    if (rfcSourceGenerationForOthers) {
                        influenceSources
                                .add(new TaintGraphRemoteFunctionCallSource(parameterInfluenceSource.getReferenceName(),
                                        (TextRegionLocation) parameterInfluenceSource.getLocation(), methodIdentifier));
                    }
                }
            }
        }
    }

    /**
     * Empty when finalizeAnalysis never ran, e.g. after an abort without
     * STORE_PARTIAL_GRAPH_ON_ABORT.
     */
    public Optional<MethodTaintGraph> getResultingTaintGraph() {
        return Optional.ofNullable(this.resultingTaintGraph);
    }

    @Override
    protected void abortAnalysis(ControlFlowGraph cfg,
                                 Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) throws StorageException {
        super.abortAnalysis(cfg, outStates);

        // With this option the partial out states go through the same getResult and
        // finalizeAnalysis path as a normal finish, so a partial graph is built and, for
        // initializer CFGs, cached.
        if (options.contains(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT)) {
            DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getResult(cfg,
                    outStates);
            finalizeAnalysis(cfg, result);
        }
    }

    @Override
    protected boolean addToOutState(MethodTaintGraphGenerationAnalysisState transformationResult,
                                    MethodTaintGraphGenerationAnalysisState outputState, ControlFlowNode node) {
        // Merging goes through the shared influence map, which keeps influences recorded by the
        // node handlers consistent with the merged state.
        return outputState.addNewReferences(transformationResult, this.influenceMap);
    }

    @Override
    protected boolean isFeasible(MethodTaintGraphGenerationAnalysisState transformationResult) {
        // Identity comparison against the sentinel; any other state instance counts as feasible.
        return transformationResult != infeasibleState;
    }

    @Override
    protected MethodTaintGraphGenerationAnalysisState getStartingInput(ControlFlowGraph cfg) {
        // The start node begins from an empty default state for this method.
        return getDefaultState(getStartNode());
    }

    @Override
    protected MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states,
                                                           ControlFlowNode node) {

        String methodIdentifier =
                TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(), this.analyzedCfg.getMethodName());
        // With no predecessor states, a fresh empty state for the node is returned instead of
        // calling the state join.
        if (states.isEmpty()) {
            return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
        }

        return MethodTaintGraphGenerationAnalysisState.join(states, this.influenceMap);
    }

    /**
     * Inner class whose indices are unique only within one visit of one CFG node; they combine the
     * node id with an assignment counter.
     */
    class SSAcreator {

        private int inStatementAssignmentCounter = 0; // counts assignments inside a CFG node
        private int cfgNodeId;

        private SSAcreator(int cfgNodeId) {
            super();
            this.cfgNodeId = cfgNodeId;
        }

        String getNextSSA() {
            // if another assignment is within one CFGNode then SSAIndex is created via cfgNodeId and assignment counter
            if (this.inStatementAssignmentCounter == 0) {
                this.inStatementAssignmentCounter++;
                return String.valueOf(cfgNodeId);
            }
            // Post-increment returns the current counter value and then advances it, so the second
            // call gives suffix 1.
            return this.cfgNodeId + "-" + this.inStatementAssignmentCounter++;
        }
    }

    @Override
    protected int getMaxIterations() {
        // Iteration limit of this analysis; exceeding it is reported to statistics as an
        // unsuccessful run.
        return 600000;
    }

    @Override
    protected long getMaxAnalysisTime() {
        // Time limit in milliseconds for analysing one method.
        return 300000; // 5 min
    }

    @Override
    protected void statistics(int iterations, long millis, boolean success) {
        // Seconds are the remainder after whole minutes: 125000 ms gives 2 minutes and 125 - 120 =
        // 5 seconds, so "2 min, 5 sec".
        String timeFormatted = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
        // Only runs longer than 60000 ms or failed runs are logged, at debug level.
        if (millis > 60 * 1000 || !success) {
            String optionalAborted = "";
            if (!success) {
                optionalAborted = "(aborted)";
            }
            LOGGER.debug("Long TaintGraphGeneration" + optionalAborted + ": iterations: " + iterations
                    + ", time: " + timeFormatted
                    + ", method: " + analyzedCfg.getMethodName());
        }
        // A failed run sets both the static flag and this instance's abort message.
        if (!success) {
            debugAnalysisWasAborted = true;
            this.analysisAbortMessage = Optional.of(
                    "TaintGraphGeneration aborted. Time: " + timeFormatted + "; " + iterations + " iterations");
        }

        // Recorded for every run, successful or not.
        debugAnalysisIterationPerMethod.put(
                TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(), this.analyzedCfg.getMethodName()),
                iterations);
    }

    private void putCFGAnalyisResult(ControlFlowGraph cfg, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {
        // Only initializer CFGs are cached, since initializeAnalysis looks up only initializer
        // results.
        if (!cfg.isInitializerCode()) {
            return;
        }
        this.cfgResultCache.put(cfg, result);
    }

    private DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getCFGAnalyisResult(ControlFlowGraph cfg) {
        return this.cfgResultCache.get(cfg);
    }
}

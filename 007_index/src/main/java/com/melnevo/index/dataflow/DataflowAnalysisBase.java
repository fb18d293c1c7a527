package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.system.PerformanceMonitor;

/**
 * Base class for implementing data-flow analyses on MelneVo's control-flow graphs.
 */
public abstract class DataflowAnalysisBase<StateT, DataT, ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowAnalysis {

	/**
	 * A work item of the work list.
	 */
	public class WorkItem {

		/**
		 * The node currently processed.
		 */
		private final ControlFlowNode node;
		/**
		 * The input to the transformation function for the given node.
		 */
		private final DataT input;

		/**
		 * Initializes the work item.
		 */
		public WorkItem(ControlFlowNode node, DataT input) {
			// The input is the data flowing into the node along one edge, not the node's
			// accumulated state; several items for the same node may be queued with different
			// inputs.
			this.node = node;
			this.input = input;
		}

		public DataT getInput() {
			return input;
		}

		public ControlFlowNode getNode() {
			return node;
		}
	}

	/**
	 * A timeout of 600000 ms is 10 minutes; both this and the iteration cap are checked before
	 * each step in analyze.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private static final int DEFAULT_MAX_ANALYSIS_TIME = 600000; // 10 minutes

	/**
	 * Maximal number of iterations before the analysis of an element is aborted.
	 */
	private static final int MAX_ITERATIONS = 200000;
	/**
	 * The out states computed so far for each visited node.
	 */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<>();
	/**
	 * The element being analyzed.
	 */
	protected TokenElementInfo element;
	/**
	 * The control flow graph.
	 */
	protected ControlFlowGraph controlFlowGraph;

	/**
	 * The string offset transformer translating file offsets to tokenized text offsets and vice versa.
	 */
	protected StringOffsetTransformer offsetTransformer;
	/**
	 * The line offset converter for raw text offsets.
	 */
	protected LineOffsetConverter rawLineOffsetConverter;

	/**
	 * The data flow graph based on the initial control flow graph passed to
	 * {@link #initializeAnalysis(ControlFlowGraph)} that is actually evaluated
	 * during the iterations of the analysis.
	 * <p>
	 * In contrast to the control flow graph, which has only one constant starting node (the entry node in a forwards
	 * analysis), different analyses that start from a different point in the same CFG must be able to construct their own
	 * data flow graph.
	 */
	private IDataFlowGraph dataFlowGraph;

	private static final String GENERATE_GRAPHVIZ = "DataflowAnalysis.GENERATE_GRAPHVIZ";

	/**
	 * Hook called with the result after the analysis has finished successfully. Does nothing by default.
	 */
	protected void finalizeAnalysis(ControlFlowGraph cfg, ResultT result) throws StorageException {
		// default implementation does nothing.
	}

	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters, List<ShallowEntity> fileEntities,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		// These fields are per-run state, so one instance must not analyze two graphs at the same
		// time.
		this.element = element;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		PerformanceMonitor performanceMonitor = PerformanceMonitor.create();

		// Clears the out states of any previous run, so reusing the instance for another graph
		// starts from scratch.
		Deque<WorkItem> workList = initializeAnalysis(controlFlowGraph);

		int i = 0;
		while (!workList.isEmpty()) {
			// The check runs before each step, so at most getMaxIterations() + 1 steps run: with
			// the default of 200000, the abort happens when i reaches 200001.
			if (i > getMaxIterations() || performanceMonitor.getMilliseconds() > getMaxAnalysisTime()) {
				// On abort, no result is built and no findings are created; partial out states go
				// only to the hook.
				abortAnalysis(controlFlowGraph, outStates);
				statistics(i, performanceMonitor.stop(), false);
				LOGGER.warn("Dataflow analysis " + this.getClass().getSimpleName()
						+ " took too many iterations for method " + controlFlowGraph.getMethodName() + " in element "
						+ element.getUniformPath() + ". Aborting.");
				// An aborted analysis yields no findings at all rather than findings from partial
				// states.
				return new ListMap<>();
			}

			i++;
			performIterationStep(workList);
		}

		// The work list is empty here, so the out states are a fixed point; the result is built
		// only in this case.
		ResultT result = getResult(controlFlowGraph, outStates);
		// The hook runs before findings are created, so a subclass can adjust the result that the
		// findings creator sees.
		finalizeAnalysis(controlFlowGraph, result);

		IDataflowFindingsCreator<ResultT> creator = createFindingsCreator(filters);

		ListMap<String, IndexFinding> findings = creator.createFindings(element, result, fileEntities, offsetTransformer,
				rawLineOffsetConverter);

		statistics(i, performanceMonitor.stop(), true);

		// The system property is read on every run; graph output happens only after findings
		// exist, and any failure there is thrown as SolmeRioException after the findings were
		// computed.
		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)) {
			generateGraphviz(controlFlowGraph);
		}

		return findings;
	}

	/**
	 * Creates a data flow graph. Depending on the analysis, it reverses the edges of the
	 * {@link ControlFlowGraph} and manipulates blocks. If the given control-flow graph is a complete one (i.e. it starts
	 * from entry and goes to exit), the entry and exit nodes of the data flow graph might be reversed.
	 * <p>
	 * The data-flow graph is always possible to work with in an iteration order that goes from the first successor to
	 * last, i.e. the first entry in the successor list is also the first to be processed by the work list.
	 */
	protected abstract IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg);

	/**
	 * Resets the analysis state, creates the data flow graph and initializes the work list with the starting node,
	 * depending on the analysis direction.
	 */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// The out-state map is a field, so it must be emptied before each run or states of another
		// graph would leak in.
		outStates.clear();
		controlFlowGraph = cfg;
		// The data flow graph must exist before getStartNode, which reads its entry or exit.
		dataFlowGraph = createDataFlowGraph(cfg);
		Deque<WorkItem> queue = new ArrayDeque<>();
		// Exactly one seed item: the start node paired with the analysis-specific starting input.
		queue.add(new WorkItem(getStartNode(), getStartingInput(cfg)));
		return queue;
	}

	/**
	 * Transforms the given data in the given block.
	 */
	protected abstract DataT transform(ControlFlowNode block, DataT input) throws SolmeRioException;

	/**
	 * Adds the given input to the out state of the given node. Returns whether the state was changed.
	 */
	protected abstract boolean addToOutState(DataT input, StateT stateSoFar, ControlFlowNode node);

	/**
	 * Joins the given states for a node, computed for its predecessors or successors depending on the direction of
	 * the analysis.
	 */
	protected abstract StateT join(List<StateT> values, ControlFlowNode block);

	/**
	 * When the analysis is finished, this method returns the result - i.e. potentially the transformed graph, and all
	 * information computed during the analysis.
	 */
	protected abstract ResultT getResult(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> outStates);

	/**
	 * Returns the current direction the analysis takes.
	 */
	protected abstract EDirection getDirection();

	/**
	 * Returns a new instance of the findings creator that is used to create the findings after the analysis has
	 * finished.
	 */
	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(List<IFalsePositiveFilter> filters);

	/**
	 * Detect when the analysis was aborted, e.g. because of timeout. Allows to clean-up or write statistics.
	 */
	protected void abortAnalysis(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> outStates) throws StorageException {
		// default implementation does nothing.
	}

	/**
	 * Allow to gather statistics about the analysis.
	 */
	protected void statistics(int iterations, long millis, boolean success) {
		// default implementation does nothing
	}

	/**
	 * Subclasses may override this to raise or lower the cap; the check in analyze uses the
	 * overridden value.
	 */
	protected int getMaxIterations() {
		return MAX_ITERATIONS;
	}

	/**
	 * Returns the maximum amount (in milliseconds) that the analysis may take before being aborted. By default,
	 * aborting is ten minutes after the start of the analysis.
	 */
	protected long getMaxAnalysisTime() {
		return DEFAULT_MAX_ANALYSIS_TIME;
	}

	/**
	 * Pops the first element of the work list, checks whether it is feasible, updates the analysis state with the new
	 * information, and adds them to the work list if necessary.
	 */
	private void performIterationStep(Deque<WorkItem> workList) throws SolmeRioException {
		// pop takes from the head while successors are appended at the tail, so the work list is
		// processed first-in first-out.
		WorkItem item = workList.pop();
		boolean firstVisit = false;
		// A node gets its default state only on the first visit; this happens before the
		// feasibility check, so even nodes whose data proves infeasible appear in the out states.
		if (!outStates.containsKey(item.node)) {
			outStates.put(item.node, getDefaultState(item.node));
			firstVisit = true;
		}
		DataT transformationResult = transform(item.node, item.input);
		// Infeasible data is dropped: the node's state stays as is and nothing flows on to its
		// successors.
		if (!isFeasible(transformationResult)) {
			return;
		}
		boolean stateChanged = addToOutState(transformationResult, outStates.get(item.node), item.node);
		// Successors are enqueued when the state grew or on the first visit; the first-visit case
		// makes data reach them even if adding it left the default state unchanged. Termination
		// relies on addToOutState eventually returning false.
		if (stateChanged || firstVisit) {
			for (ControlFlowNode successor : getDataflowSuccessors(item.node)) {
				// Every successor receives the same transformed data, in the order of the
				// successor list.
				workList.add(new WorkItem(successor, transformationResult));
			}
		}
	}

	/**
	 * Computes the in states of all visited nodes by joining the out states of their data flow predecessors. Missing
	 * predecessor states are replaced by the default state.
	 */
	protected Map<ControlFlowNode, StateT> computeInStates() {
		Map<ControlFlowNode, StateT> inStates = new HashMap<>();
		// Only visited nodes get an in state; nodes never reached stay absent from the result.
		for (ControlFlowNode node : outStates.keySet()) {
			List<StateT> states = new ArrayList<>();
			for (ControlFlowNode predecessor : getDataflowPredecessors(node)) {
				StateT state = outStates.get(predecessor);
				// A predecessor that was never visited contributes the default state of the node
				// being joined, not of that predecessor.
				if (state == null) {
					state = getDefaultState(node);
				}
				states.add(state);
			}
			// A node with no predecessors is joined with an empty list, so join must accept it.
			inStates.put(node, join(states, node));
		}
		return inStates;
	}

	/**
	 * Returns the initial state that should be used for an element that is processed for the first time during this
	 * analysis.
	 */
	protected abstract StateT getDefaultState(ControlFlowNode cfgNode);

	/**
	 * Returns the starting input for the given cfg, depending on the analysis.
	 *
	 * @see #createDataFlowGraph
	 */
	protected abstract DataT getStartingInput(ControlFlowGraph cfg);

	/**
	 * Returns true if the data is still feasible.
	 */
	protected abstract boolean isFeasible(DataT transformationResult);

	/**
	 * Returns the starting node depending on the analysis direction.
	 * <p>
	 * In a backward analysis that is considered to be the "entry" of the data flow graph (not necessarily the exit of
	 * the CFG!), in forward analysis the entry of the CFG is considered to be the start of the analysis.
	 */
	protected ControlFlowNode getStartNode() {
		// Forward runs start at the data flow graph's entry, others at its exit, which need not be
		// the exit of the control flow graph.
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getEntry();
		}
		return dataFlowGraph.getExit();
	}

	/**
	 * Returns the element that is currently being analyzed.
	 */
	public TokenElementInfo getElement() {
		return element;
	}

	/**
	 * Determine successors of a {@link ControlFlowNode} in the current analysis run depending on the
	 * direction of the analysis.
	 * <p>
	 * In a forward analysis, we compute the out-states given the in-set as the successors are items that become
	 * dirty if the node was modified. In a backward analysis, the predecessors in the current graph are those
	 * nodes that become dirty.
	 */
	private UnmodifiableList<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getSuccessors(block);
		} else {
			// In a non-forward analysis, data flows against the edges, so predecessors are the
			// nodes that must be recomputed.
			return dataFlowGraph.getPredecessors(block);
		}
	}

	/**
	 * Determine predecessors of a {@link ControlFlowNode} in the current analysis run depending on the
	 * direction of the analysis.
	 * <p>
	 * In a forward analysis, we compute the in-set given the predecessors. In a backward analysis, simply
	 * swap successors and predecessors in the current graph.
	 */
	private UnmodifiableList<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getPredecessors(block);
		} else {
			return dataFlowGraph.getSuccessors(block);
		}
	}

	private void generateGraphviz(ControlFlowGraph controlFlowGraph) throws SolmeRioException {
		// The drawn edges follow the direction of the analysis, so a backward run shows reversed
		// edges.
		String graphInDotFormat = GraphDebuggingUtils.getDotString(controlFlowGraph.getRoot(),
				ControlFlowNode::getId, ControlFlowNode.LAMBDA_WALKER, this::getDataflowSuccessors);

		// Every non-word character becomes an underscore, so the method name gives a valid file
		// name; names that differ only in such characters overwrite each other.
		File pngFile = new File(controlFlowGraph.getMethodName().replaceAll("\\W", "_") + "_analysisGraph.png");
		try {
			FileSystemUtils.ensureParentDirectoryExists(pngFile);
			new GraphvizGenerator().generateFile(graphInDotFormat, pngFile, EGraphvizOutputFormat.PNG);
			LOGGER.log(Level.INFO, "Generated GraphViz file to " + pngFile.getAbsolutePath());
		} catch (IOException e) {
			throw new SolmeRioException("Dot is not available or could not create output file. Ignoring.", e);
		} catch (GraphvizException e) {
			throw new SolmeRioException("Exception during Graphviz execution. Ignoring " + pngFile, e);
		}
	}
}

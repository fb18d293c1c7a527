package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A class to create a {@link MethodTaintGraphWithPaths} for one method. Interprocedural influences can be resolved (you
 * need influences found inside the method {@link MethodTaintGraph} and a map of already analyzed methods.
 */
public class MethodTaintGraphAnalyzer {

	/** the logger used in this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** a map to list the methods called from each method */
	private Map<String, Set<String>> calledMethodsMap;

	/** the processed commit used to pass the timestamp to the cache. */
	private CommitDescriptor commit;

	/** defines the algorithm behaviour */
	private EnumSet<ETaintAnalysisOptions> options;

	/** finite limit of amount of paths found between source and sink. */
	private final int maxPathsBetweenStatements;

	public MethodTaintGraphAnalyzer(Map<String, Set<String>> calledMethodsMap, CommitDescriptor commit,
			EnumSet<ETaintAnalysisOptions> options, int maxPathsBetweenStatements) {
		// maxPathsBetweenStatements caps the paths stored per pair in TaintPathsMap. Paths beyond
		// the cap are dropped, and a message is logged at the end of processing.
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
		this.calledMethodsMap = calledMethodsMap;
		this.commit = commit;
		this.options = options;
	}

	/**
	 * Looks for flows to sinks starting from all outReferences found by the method taintgraph, including flows over
	 * method calls and assignments to fields. Stores the result in enrichedMethodTaintGraphs.
	 * 
	 * TODO cyclic influence: If the callee also takes taint sources as arguments, the initial sources should not
	 * be added if there is influence along a cycle
	 */
	public void processMethodTaintGraph(MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {
		String methodId = currentMethodTaintGraph.getMethodIdentifier();
		try {
			/*
			 * Copy method out references so we can identify the ()influence-) roots at the end for storing it in the
			 * cache. We need a TreeSet here to enforce a deterministic order and thereby deterministic path finding
			 * among alternative paths.
			 */
			Set<TaintGraphReferenceBase> methodOutReferences = new TreeSet<>(
					currentMethodTaintGraph.getInfluenceGraph().keySet());

			// Fails fast if the method graph has an outReference type that the later handling does
			// not expect, such as a source or call return as a key.
			assertMethodOutReferenceTypes(methodOutReferences, EReferenceType.SINK, EReferenceType.METHOD_CALL_INPUT,
					EReferenceType.RETURN_VALUE, EReferenceType.FIELD, EReferenceType.PARAMETER);

			// add influenced sink (paths) to new influence graph (especially those influenced by input parameter)
			// if there is influences from parameters (or fields) to sinks
			TaintPathsMap pathsFromToMap = new TaintPathsMap(maxPathsBetweenStatements);
			// Must run before the outReference loop: it fills sink paths through callees and
			// prunes call inputs that lead nowhere, so the loop only processes call inputs with
			// interprocedural sink influence.
			handleMethodCallInputs(currentMethodTaintGraph, enrichedMethodTaintGraphs, methodOutReferences,
					pathsFromToMap);

			HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap = new HashMap<>();

			for (TaintGraphReferenceBase outReference : methodOutReferences) {
				// add influence paths influencing outReference to (new) influence graph
				handleMethodOutReference(outReference, currentMethodTaintGraph, enrichedMethodTaintGraphs,
						pathsFromToMap);
				// if no paths are found: save this to know about no influence
				if (!pathsFromToMap.containsPathsTo(outReference)) {
					influenceMap.put(outReference, Collections.emptySet());
				}
			}
			// Applied after the empty markers, so real influences overwrite any empty marker for
			// the same key.
			influenceMap.putAll(pathsFromToMap.getInfluenceMap());

			enrichedMethodTaintGraphs.put(methodId,
					new MethodTaintGraphWithPaths(methodId, influenceMap,
							pathsFromToMap.finalizeAndGetCleanedUnmodifiableMap(), commit.getTimestamp()));

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.debug("\tfinished processing of " + methodId);
			}

			if (pathsFromToMap.isPathsThresholdReached()) {
				LOGGER.info("Ignored paths during analysis of method taint graph " + methodId + " (more than "
						+ maxPathsBetweenStatements + " paths)");
			}

		} catch (Exception e) {
			LOGGER.error("Exception while analyzing " + methodId, e);
		}
	}

	/** Asserts that no reference with a non-allowed type exists. */
	private static void assertMethodOutReferenceTypes(Set<TaintGraphReferenceBase> references,
			EReferenceType... allowedTypes) throws AssertionError {
		EnumSet<EReferenceType> allowedTypesSet = EnumSet.noneOf(EReferenceType.class);
		allowedTypesSet.addAll(Arrays.asList(allowedTypes));
		CCSMAssert.isFalse(references.stream().filter(entry -> !allowedTypesSet.contains(entry.getType())).findAny()
				.isPresent(),
				"found some unexpected taint graph reference type in TaintGraph\n " + references.toString());
	}

	/**
	 * Adds needed influence paths to an outReference by processing influencing references recursively.
	 */
	private void handleMethodOutReference(TaintGraphReferenceBase outReference,
			MethodTaintGraph currentMethodTaintGraph, Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			TaintPathsMap pathsFromToMap) {
		// TODO if the same influence is processed for different sinks, we should not start the process again for
		// each
		TreeSet<PropagationState> states = new TreeSet<>();

		if (currentMethodTaintGraph.getInfluenceGraph().containsKey(outReference)) {
			states.addAll(
					PropagationState.generateStates(currentMethodTaintGraph.getInfluenceGraph().get(outReference),
							outReference));
		}

		Set<PropagationState> processedStates = new HashSet<>();

		while (!states.isEmpty()) {
			PropagationState currentState = states.pollFirst();

			// A TreeSet holds each state at most once by compareTo, so finding it again after
			// pollFirst means the ordering is inconsistent.
			if (states.contains(currentState)) {
				CCSMAssert.fail("states still contains the currently processed state!");
			}

			// if a path for the current reference already exists we can reuse it and thereby reduce effort and amount of
			// paths
			if (pathsFromToMap.containsPathsTo(currentState.influence)) {
				pathsFromToMap.addPath(currentState.toPair(), Collections.emptyList());
				processedStates.add(currentState);
				continue;
			}

			Set<PropagationState> newStates = processInfluence(currentMethodTaintGraph, enrichedMethodTaintGraphs,
					pathsFromToMap, currentState);

			for (PropagationState newState : newStates) {
				// processedStates prevents re-expanding states, so cycles in the influence graph
				// still terminate.
				if (!processedStates.contains(newState)) {
					states.add(newState);
				}
			}

			processedStates.add(currentState);
		}
	}

	/**
	 * Represents a "state" in the traversal of the taintgraph. A state is a missed influence path by one step.
	 */
	static class PropagationState implements Comparable<PropagationState> {

		/** influence: the next reference to be processed */
		private TaintGraphReferenceBase influence;

		/** influenced reference: the reference to be influenced by the influence */
		private TaintGraphReferenceBase influencedReference;

		public PropagationState(TaintGraphReferenceBase influence, TaintGraphReferenceBase influencedReference) {
			this.influence = influence;
			this.influencedReference = influencedReference;
		}

		public TaintGraphReferenceBase getInfluence() {
			return influence;
		}

		@SuppressWarnings("unused")
		public TaintGraphReferenceBase getInfluencedReference() {
			return influencedReference;
		}

		static Set<PropagationState> generateStates(Collection<? extends TaintGraphReferenceBase> influences,
				TaintGraphReferenceBase influencedReference) {
			HashSet<PropagationState> states = new HashSet<>();
			for (TaintGraphReferenceBase influence : influences) {
				states.add(new MethodTaintGraphAnalyzer.PropagationState(influence, influencedReference));
			}
			return states;
		}

		@Override
		public String toString() {
			return toPair().toString();
		}

		private Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> toPair() {
			return new Pair<>(influence, influencedReference);
		}

		@Override
		public int compareTo(PropagationState other) {
			// Orders by influenced reference first, so all states for the same target are
			// processed together.
			int influencedRefComparison = influencedReference.compareTo(other.influencedReference);
			if (influencedRefComparison != 0) {
				return influencedRefComparison;
			}
			return influence.compareTo(other.influence);
		}

	}

	private Set<PropagationState> processInfluence(MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs, TaintPathsMap pathsFromToMap,
			PropagationState state) {
		switch (state.getInfluence().getType()) {
		case SOURCE:
		case RFC_SOURCE:
		case PARAMETER:
			// Sources and parameters end propagation. An empty path is recorded only once, so that
			// an earlier recorded path for the same pair is not extended.
			if (!pathsFromToMap.containsKey(state.toPair())) {
				pathsFromToMap.addPath(state.toPair(), Collections.emptyList());
			}
			break;
		// Sinks and return values are outReferences of their own and are not followed further from
		// here.
		case SINK:
		case RETURN_VALUE:
			break;
		case FIELD:
			return handleField(state, currentMethodTaintGraph, pathsFromToMap);
		case METHOD_CALL_INPUT:
			return handleMethodCallInputReference(state, currentMethodTaintGraph, pathsFromToMap);
		case METHOD_CALL_RETURN:
			return handleCallReturnReference(state, currentMethodTaintGraph, enrichedMethodTaintGraphs, pathsFromToMap);
		default:
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.warn(
						"missed some possible type in TaintAnalysisRunner loop: " + state.getClass().getSimpleName());
			}
		}
		return CollectionUtils.emptySet();
	}

	/**
	 * If a method call input is influenced by other references influence paths are continued to resolve/process the
	 * given input state.
	 * 
	 * Note there are multiple locations where the taint flow (origins) are connected to method call input references:
	 * 
	 * 1. At the initial call to {@link #handleMethodCallInputs(MethodTaintGraph, Map, Set, TaintPathsMap)}
	 * 
	 * 2. In the case handling of
	 * {@link #handleMethodCallInputReference(PropagationState, MethodTaintGraph, TaintPathsMap)}
	 * 
	 * 3. The final handling of the method call input references by the
	 * {@link #handleMethodOutReference(TaintGraphReferenceBase, MethodTaintGraph, Map, TaintPathsMap)}
	 * 
	 * 4. The influence joining when call-return references are resolved by
	 * {@link #getInfluencesOnMethodCallReturn(MethodCallReturnValueReference, String, TaintPathsMap, Map)}
	 */
	private static Set<PropagationState> handleMethodCallInputReference(PropagationState state,
			MethodTaintGraph currentMethodTaintGraph, TaintPathsMap pathsFromToMap) {
		CCSMAssert.isInstanceOf(state.getInfluence(), MethodCallInputValueReference.class);
		Set<TaintGraphReferenceBase> influencesOnCallInput = currentMethodTaintGraph.getInfluenceGraph()
				.get(state.getInfluence());
		if (!pathsFromToMap.containsKey(state.toPair())) {
			pathsFromToMap.addPath(state.toPair(), Collections.emptyList());
		}
		if (influencesOnCallInput != null) {
			return PropagationState.generateStates(influencesOnCallInput, state.getInfluence());
		}
		return CollectionUtils.emptySet();
	}

	/** Resolves influences of fields and adds them as paths */
	private static Set<PropagationState> handleField(PropagationState state, MethodTaintGraph currentMethodTaintGraph,
			TaintPathsMap pathsFromToMap) {
		CCSMAssert.isInstanceOf(state.getInfluence(), TaintGraphField.class);

		Set<TaintGraphReferenceBase> influencesOnField = currentMethodTaintGraph.getInfluenceGraph()
				.get(state.getInfluence());
		if (!pathsFromToMap.containsKey(state.toPair())) {
			pathsFromToMap.addPath(state.toPair(), Collections.emptyList());
		}
		if (influencesOnField != null && !influencesOnField.isEmpty()) {
			return PropagationState.generateStates(influencesOnField, state.getInfluence());
		}

		return CollectionUtils.emptySet();
	}

	private Set<PropagationState> handleCallReturnReference(PropagationState state,
			MethodTaintGraph currentMethodTaintGraph, Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			TaintPathsMap pathsFromToMap) {
		CCSMAssert.isInstanceOf(state.getInfluence(), MethodCallReturnValueReference.class);

		Set<List<TaintGraphReferenceBase>> influencePathsOnMethodCallReturn = getInfluencesOnMethodCallReturn(
				(MethodCallReturnValueReference) state.getInfluence(), currentMethodTaintGraph.getMethodIdentifier(),
				pathsFromToMap, enrichedMethodTaintGraphs);

		Set<PropagationState> newStates = new HashSet<>();
		// get all Method call inputs that influence return statement
		for (List<TaintGraphReferenceBase> influencePathOnMethodCallReturn : influencePathsOnMethodCallReturn) {
			// first reference in path is the input
			TaintGraphReferenceBase pathStart = influencePathOnMethodCallReturn.get(0);
			// Only paths that start at a method call input are followed back into the caller
			// graph. Paths that start at a source end here because they are already complete.
			if (pathStart.getType() == EReferenceType.METHOD_CALL_INPUT) {
				// refers to method call at return source
				Set<TaintGraphReferenceBase> influencesOnInput = currentMethodTaintGraph.getInfluenceGraph()
						.get(pathStart);
				if (influencesOnInput != null && !influencesOnInput.isEmpty()) {
					newStates.addAll(PropagationState.generateStates(influencesOnInput, pathStart));
				}
			}
		}
		// The state itself is recorded only if at least one path to the call return exists;
		// otherwise the return value stays unresolved for this influenced reference.
		if (!influencePathsOnMethodCallReturn.isEmpty()) {
			pathsFromToMap.addPath(state.toPair(), Collections.emptyList());
		}
		return newStates;
	}

	/**
	 * looks for paths influencing sinks for every method call input (callee) stored in the method. The set of influence
	 * paths is added to the pathWithin new InterproceduralInfluenceGraph and sink paths are replaced by sinks for
	 * further sink paths search.
	 * 
	 */
	private void handleMethodCallInputs(MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			Set<TaintGraphReferenceBase> methodOutReferences, TaintPathsMap pathsFromToMap) {

		Set<MethodCallInputValueReference> callInputs = new TreeSet<>(methodOutReferences.stream()
				.filter(ref -> ref.getType() == EReferenceType.METHOD_CALL_INPUT)
				.map(ref -> (MethodCallInputValueReference) ref).collect(Collectors.toSet()));

		for (MethodCallInputValueReference callInput : callInputs) {
			// priority: interprocedural
			Set<List<TaintGraphReferenceBase>> sinkPaths = getSinkPathsInfluencedBy(callInput,
					currentMethodTaintGraph.getMethodIdentifier(), enrichedMethodTaintGraphs);

			// Sorted for deterministic insertion under the path limit.
			for (List<TaintGraphReferenceBase> sinkPath : sinkPaths.stream().sorted(CollectionUtils.getListComparator())
					.collect(Collectors.toList())) {
				// replace sink paths with (local) call input and sink
				TaintGraphSink sink = (TaintGraphSink) CollectionUtils.getLast(sinkPath);
				// The sink path ends with the callee sink. Everything before it becomes the
				// intermediate path from the local call input to that sink, so [x, y, sink]
				// becomes callInput -> sink via [x, y].
				pathsFromToMap.addPath(callInput, sink, sinkPath.subList(0, sinkPath.size() - 1));
			}

			// A call input with no reachable sink is not an outReference any more, so it gets
			// neither processing nor an empty influence marker.
			if (sinkPaths.isEmpty()) {
				methodOutReferences.remove(callInput);
			}
		}
	}

	/**
	 * Finds and adds a set of influence paths from callee statements to given {@link MethodCallInputValueReference} with
	 * the help of the influence graphs of all methods enriched with it's influence paths.
	 * 
	 * Note that sink paths are only represented by returning sinks, since all influences paths ending in sinks are found
	 * and replaced in {@link #handleMethodCallInputs(MethodTaintGraph, Map, Set, TaintPathsMap)}.
	 */
	private Set<List<TaintGraphReferenceBase>> getSinkPathsInfluencedBy(MethodCallInputValueReference callInputReference,
			String currentMethodId, Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {
		HashSet<List<TaintGraphReferenceBase>> sinkPaths = new HashSet<>();

		Set<MethodTaintGraph> calleeGraphs = getPossibleCallTargetGraphs(callInputReference.getMethodCallReference(),
				currentMethodId, enrichedMethodTaintGraphs);
		for (MethodTaintGraph calleeGraph : calleeGraphs) {
			// Skipped defensively; getPossibleCallTargetGraphs already filters out nulls.
			if (calleeGraph == null) {
				continue;
			}

			// Callees that are already enriched provide full sink paths. Plain graphs only give
			// direct sinks, which are wrapped as one-element paths.
			if (calleeGraph instanceof MethodTaintGraphWithPaths) {
				Set<List<TaintGraphReferenceBase>> influencedCalleeSinkPaths = ((MethodTaintGraphWithPaths) calleeGraph)
						.getSinkPathsDirectlyInfluencedBy(callInputReference);
				sinkPaths.addAll(influencedCalleeSinkPaths);
			} else {
				Set<TaintGraphSink> influencedCalleeSinks = calleeGraph.getSinksDirectlyInfluencedBy(callInputReference);
				for (TaintGraphSink sink : influencedCalleeSinks) {
					sinkPaths.add(Collections.singletonList(sink));
				}
			}
		}

		return sinkPaths;
	}

	/**
	 * Finds a set of influence paths from caller statements to a given {@link MethodCallReturnValueReference} with the
	 * help of the influence graphs of all methods enriched with it's influence paths.
	 * 
	 * The common path form always starts with caller influences, if currently known also callee elements followed by the
	 * call return reference. The CallReturnReference is replaced as outReference by the processing and the path used as
	 * influence path. (The input is again always a {@link MethodCallInputValueReference}, which leads to resolution by
	 * the {@link #handleMethodCallInputReference(PropagationState, MethodTaintGraph, TaintPathsMap)}. This way
	 * influences can flow into a method, affect an expression at the return statement and flow back to local states of
	 * the calling method or vice versa.)
	 * 
	 * Note that sources currently do not occur in the callee part of influence paths used to method call return values.
	 * 
	 * @param returnValue
	 *            the call return value reference (the one to add influence paths to)
	 * @param currentMethodId
	 *            the method id of the method graph containing the return value reference
	 * @param pathsFromToMap
	 *            the pathMap to add paths to - ensures no paths declared as existing are added
	 */
	private Set<List<TaintGraphReferenceBase>> getInfluencesOnMethodCallReturn(MethodCallReturnValueReference returnValue,
			String currentMethodId, TaintPathsMap pathsFromToMap,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {
		TreeSet<List<TaintGraphReferenceBase>> influencePaths = new TreeSet<>(CollectionUtils.getListComparator());

		Set<MethodTaintGraph> calleeGraphs = getPossibleCallTargetGraphs(returnValue.getMethodCallReference(),
				currentMethodId, enrichedMethodTaintGraphs);
		// Only when the option is absent and no callee graph was found: every parameter that could
		// influence the return value is treated as flowing straight into it. With the option set,
		// the unknown callee is assumed to clear taint and no path is added.
		if (!options.contains(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS) && calleeGraphs.isEmpty()) {
			// If those paths can not be followed, the return value is considered tainted by every influencing parameter.
			for (TaintGraphReferenceBase influence : returnValue.getInfluencingParametersIfNoImplementingMethodKnown()) {
				// Marks the input so later consumers can tell that this flow was assumed, not
				// derived from a callee graph.
				if (influence.getType() == EReferenceType.METHOD_CALL_INPUT) {
					((MethodCallInputValueReference) influence).setCalleeUnknown(true);
				}
				pathsFromToMap.addPath(influence, returnValue, CollectionUtils.emptyList());
				influencePaths.add(Collections.singletonList(influence));
			}
		}

		// Callees are sorted by identifier so that paths are added in a deterministic order;
		// TaintPathsMap has a path limit, so order decides which paths survive once it is reached.
		List<MethodTaintGraph> sortedCallees = calleeGraphs.stream()
				.sorted((callee1, callee2) -> callee1.getMethodIdentifier().compareTo(callee2.getMethodIdentifier()))
				.collect(Collectors.toList());
		for (MethodTaintGraph calleeGraph : sortedCallees) {
			for (List<TaintGraphReferenceBase> path : collectInfluencePathsFromCalleeGraph(returnValue, calleeGraph)) {
				// The first element is the path start and the rest is the intermediate path, so a
				// path [input, a, b] is stored as input -> returnValue via [a, b].
				pathsFromToMap.addPath(path.get(0), returnValue, CollectionUtils.getRest(path));
				influencePaths.add(path);
			}
		}
		return influencePaths;
	}

	/**
	 * Collect all influence paths from callee statements to the {@link MethodCallReturnValueReference} using the
	 * {@link MethodTaintGraph} of the invoked callee method.
	 * 
	 * Note that sources currently do not occur in the callee part of influence paths used to method call return values.
	 */
	private List<List<TaintGraphReferenceBase>> collectInfluencePathsFromCalleeGraph(
			MethodCallReturnValueReference returnValue, MethodTaintGraph calleeGraph) {
		HashSet<List<TaintGraphReferenceBase>> influencePaths = new HashSet<>();

		Set<List<TaintGraphReferenceBase>> localInputPaths = computeLocalInputPaths(returnValue, calleeGraph);
		for (List<TaintGraphReferenceBase> localInputPath : localInputPaths) {
			if (localInputPath.isEmpty()) {
				continue;
			}
			influencePaths.add(localInputPath);
		}
		return influencePaths.stream().sorted(CollectionUtils.getListComparator()).collect(Collectors.toList());
	}

	/**
	 * Find all paths from caller inputs to the given return value using the assumed callee graph. Note that these paths
	 * never have call return references themselves (they are the outReferences, so at most they are the paths end).
	 */
	private Set<List<TaintGraphReferenceBase>> computeLocalInputPaths(MethodCallReturnValueReference returnValue,
			MethodTaintGraph calleeGraph) {
		Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluencesOnReturn = calleeGraph
				.getDirectReturnValueInfluences(returnValue);

		Set<List<TaintGraphReferenceBase>> localInputPaths = new HashSet<>();
		// Absent means the callee has no return statement for this call; the caller input is then
		// assumed to flow through. An empty path is kept as a "no influence" marker, which
		// collectInfluencePathsFromCalleeGraph then drops.
		if (!optionalCalleeInfluencesOnReturn.isPresent()) {
			// If no local return statement was found, the return value is inferred to be tainted by the input, the user
			// payload assigned to. However this inference has to be done locally at the caller side.
			Optional<MethodCallInputValueReference> optionalCallerInputBeforeCall = returnValue
					.getCallerInputReferenceBeforeCall();
			if (optionalCallerInputBeforeCall.isPresent()) {
				localInputPaths.add(Collections.singletonList(optionalCallerInputBeforeCall.get()));
			} else {
				localInputPaths.add(Collections.emptyList());
			}
		} else {
			if (optionalCalleeInfluencesOnReturn.get().isEmpty()) {
				// If the return statement does not propagate anything, note this with an empty path.
				localInputPaths.add(Collections.emptyList());
			} else {
				localInputPaths.addAll(getCalleePathFromInputsToReturnValue(returnValue, calleeGraph,
						optionalCalleeInfluencesOnReturn));
				// Invariant for later use: handleCallReturnReference only continues from path
				// starts that are call inputs, so any other start would be silently ignored.
				CCSMAssert.isTrue(localInputPaths.stream()
						.allMatch(path -> EnumSet.of(EReferenceType.METHOD_CALL_INPUT, EReferenceType.SOURCE,
								EReferenceType.RFC_SOURCE).contains(path.get(0).getType())),
						"local path does not start with an Input or a Source.");
			}
		}
		return localInputPaths;
	}

	private Set<List<TaintGraphReferenceBase>> getCalleePathFromInputsToReturnValue(
			MethodCallReturnValueReference returnValue, MethodTaintGraph calleeGraph,
			Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluencesOnReturn) {
		// Mutates the set returned by the callee graph in place, which affects that graph's stored
		// influences as well.
		if (optionalCalleeInfluencesOnReturn.isPresent()) {
			// Sources should not exist at the callee side since this is already covered by external sources also
			// considered at the caller side.
			optionalCalleeInfluencesOnReturn.get()
					.removeIf(reference -> reference.getType().equals(EReferenceType.RFC_SOURCE));
		}

		Set<List<TaintGraphReferenceBase>> localInputPaths = new HashSet<>();
		if (calleeGraph instanceof MethodTaintGraphWithPaths) {
			getCalleePathFromInputsToReturnValue(returnValue, (MethodTaintGraphWithPaths) calleeGraph,
					optionalCalleeInfluencesOnReturn, localInputPaths);
		} else {
			// Without callee paths, each caller argument matching a callee influence gets a
			// two-element path [input, returnValue].
			List<TaintGraphReferenceBase> callerInputs = returnValue.getMethodCallReference()
					.getCallerInputParametersFor(new ArrayList<>(optionalCalleeInfluencesOnReturn.get()));
			// state how callee inputs influence returnValue (actually this could also be done by naming it an RFC
			// source - no paths needed)
			for (TaintGraphReferenceBase input : callerInputs) {
				List<TaintGraphReferenceBase> inputPath = new ArrayList<>();
				inputPath.add(input);
				inputPath.add(returnValue);
				localInputPaths.add(inputPath);
			}
		}

		return localInputPaths;
	}

	/**
	 * Retrieve for each callee reference (influencing the return value) the caller side references using the
	 * {@link TaintPathsMap} of the callee method.
	 * 
	 * Note that all available caller input references (i.e. (optional) parameters and fields) are considered if
	 * existence of several paths between the caller side and the callee side are found
	 */
	private void getCalleePathFromInputsToReturnValue(MethodCallReturnValueReference returnValue,
			MethodTaintGraphWithPaths calleeGraph, Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluencesOnReturn,
			Set<List<TaintGraphReferenceBase>> localInputPaths) {

		Optional<TaintGraphReferenceBase> calleeReferenceToReturnValue = calleeGraph
				.getLocalReferenceToCallReturnValue(returnValue);
		// Without a local reference for the return value in the callee, no paths can be built and
		// nothing is added.
		if (!calleeReferenceToReturnValue.isPresent()) {
			return;
		}

		for (TaintGraphReferenceBase calleeInfluence : optionalCalleeInfluencesOnReturn.get()) {
			for (List<TaintGraphReferenceBase> calleePath : calleeGraph.getPathsFromTo(calleeInfluence,
					calleeReferenceToReturnValue.get())) {
				// we assume that each involved input has a path from its corresponding alias (i.e. the same caller
				// access path with the same type) at caller side influencing it, which then are "merged" at the caller
				// side.

				List<TaintGraphReferenceBase> callerInputs = returnValue.getMethodCallReference()
						.getCallerInputParametersFor(Collections.singletonList(calleeInfluence));
				// TODO check, why not sources from callee side also allowed
				if (!callerInputs.isEmpty()) {
					List<TaintGraphReferenceBase> inputPath = new ArrayList<>();
					// one path is enough since all possible inputs at caller side are candidates
					// and only one will influence the return value.
					inputPath.add(callerInputs.get(0));
					inputPath.addAll(calleePath);
					localInputPaths.add(inputPath);
				} else if (calleeInfluence.getType() != EReferenceType.PARAMETER
						|| !((TaintGraphParameter) calleeInfluence).isOptional()) {
					LOGGER.warn("Did not find input reference for " + calleeInfluence + " at call "
							+ returnValue.getMethodCallReference());
				}
			}
		}
	}

	private Set<MethodTaintGraph> getPossibleCallTargetGraphs(MethodCallReference methodCallReference,
			String currentMethodId, Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {

		// Returns an empty set when the current method has no entry, which callers treat as "no
		// callee known".
		Set<String> calledMethods = calledMethodsMap.get(currentMethodId);
		if (calledMethods == null) {
			// there is a mismatch in the method coverage sources.
			LOGGER.debug("found no called methods for " + currentMethodId);
			return Collections.emptySet();
		}
		// Exact match first: a called identifier qualifies only if it ends with the lower-cased
		// call identifier, so the entries in calledMethodsMap are expected to be lower case as
		// well.
		List<String> targets = calledMethods.stream()
				.filter(calledIdentifier -> calledIdentifier
						.endsWith(methodCallReference.getCalledMethodIdentifier().toLowerCase()))
				.collect(Collectors.toList());

		// Fallback to matching on ".methodName" alone; this can return several overloads or
		// same-named methods from unrelated types, and each of them is treated as a possible
		// target.
		if (targets.isEmpty()) {
			// this leads to node misses where we only know the method name and not the calling type object
			targets = calledMethods.stream().filter(calledIdentifier -> calledIdentifier
					.endsWith("." + methodCallReference.getMethodName().toLowerCase())).collect(Collectors.toList());
		}

		// Targets that have not been analyzed yet (no entry in enrichedMethodTaintGraphs) are
		// dropped, so an unanalyzed callee counts the same as an unknown one.
		return targets.stream().map(targetId -> enrichedMethodTaintGraphs.get(targetId)).filter(graph -> graph != null)
				.collect(Collectors.toSet());
	}
}

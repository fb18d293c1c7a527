package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Local analysis state for the taint analysis. One state per CFG node.
 * Contains all references that have to be tracked by the taint graph implementation (e.g. all active fields and variables).
 * To be more precise: Each {@link MethodTaintGraphGenerationAnalysisState} always holds information about the current references
 * at a single {@link com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode}.
 */
public class MethodTaintGraphGenerationAnalysisState {

	/**
	 * Keyed by reference name; at most one current reference per name, and a later put replaces
	 * the earlier one.
	 */
	private Map<String, TaintGraphReferenceBase> currentReferences;
	private ControlFlowNode node;
	private final String methodIdentifier;

	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	private MethodTaintGraphGenerationAnalysisState(Map<String, TaintGraphReferenceBase> currentReferences, ControlFlowNode node, String methodIdentifer) {
		this.currentReferences = currentReferences;
		this.node = node;
		this.methodIdentifier = methodIdentifer;
	}

	public MethodTaintGraphGenerationAnalysisState(ControlFlowNode node, String methodIdentifier) {
		this(new HashMap<>(), node, methodIdentifier);
	}

	/**
	 *
	 * @return A new instance of {@link MethodTaintGraphGenerationAnalysisState} with all {@link TaintGraphReferenceBase} found in the other
	 * {@link MethodTaintGraphGenerationAnalysisState} (and the same CFG node as the other state)
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other) {
		// The map is copied so that changes to the clone do not reach the original, but the
		// references themselves and the CFG node are shared.
		return new MethodTaintGraphGenerationAnalysisState(new HashMap<>(other.currentReferences), other.node, other.methodIdentifier);
	}

	/**
	 * Clones the given state, but uses the given CFG node.
	 * @param node CFG node that will be set for the returned {@link MethodTaintGraphGenerationAnalysisState}
	 * @return A new instance of {@link MethodTaintGraphGenerationAnalysisState} with all {@link TaintGraphReferenceBase} found in the other
	 * {@link MethodTaintGraphGenerationAnalysisState}, but this time using the CFG node given as parameter
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(MethodTaintGraphGenerationAnalysisState other,
			ControlFlowNode node) {
		MethodTaintGraphGenerationAnalysisState newState = cloneFrom(other);
		// Node is swapped after cloning, so the method identifier and references stay those of the
		// other state.
		newState.node = node;
		return newState;
	}

	/**
	 * Does join for the analysis framework, i.e. joins all possible incoming references to the current CFG node. Returns a {@link MethodTaintGraphGenerationAnalysisState}
	 * for the current node, where all references are also considered transitively via the {@link TaintGraphReferenceBase}s influencing each other. For example,
	 * if for a parameter {@link TaintGraphReferenceBase} a is incoming for variable b and it is incoming from the modelling method parameter x, also x will be an incoming
	 * reference for b (e.g. even if x has not directly been used in the current CFG node).
	 * @param states A list of all possible incoming states to join
	 * @param influenceMap TaintInfluenceMap that tracks all influence relations between the references, see e.g. {@link TaintInfluenceMap#isInfluencedByAll(TaintGraphReferenceBase, Set)}
	 * @return MethodTaintGraphGenerationAnalysisState where all references from the states parameter are added, plus all references that are transitively influencing these references. (If no states where given, null is returned)
	 */
	static MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states,
			TaintInfluenceMap influenceMap) {
		// No predecessors means nothing to join; callers must handle the null result.
		if(states.isEmpty()) {
			return null;
		}
		// Node and method identifier come from the first state; the references come from all of
		// them.
		MethodTaintGraphGenerationAnalysisState joinedState = new MethodTaintGraphGenerationAnalysisState(states.get(0).node, states.get(0).methodIdentifier);
		for(MethodTaintGraphGenerationAnalysisState inState : states) {
			joinedState.addNewReferences(inState, influenceMap);
		}
		return joinedState;
	}

	/**
	 *
	 * @param inState State whose references shall be added
	 * @param influenceMap Map that tracks all influence relations between the references, see e.g. {@link TaintInfluenceMap#isInfluencedByAll(TaintGraphReferenceBase, Set)}
	 * @return True, if at least one reference was added, otherwise false
	 */
	public boolean addNewReferences(MethodTaintGraphGenerationAnalysisState inState, TaintInfluenceMap influenceMap) {
		boolean newInfo = false;
		// A name missing here is adopted as is; a name present in both goes through
		// joinReferencesWith, which may replace it or leave it unchanged.
		for (var inStateReferenceEntry : inState.currentReferences.entrySet()) {
			TaintGraphReferenceBase inStateCurrentReference = inStateReferenceEntry.getValue();
			if(!containsReferenceFor(inStateReferenceEntry.getKey())) {
				newInfo = true;
				putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
			} else {
				// Or-assign keeps newInfo true once any entry reported a change, so the order of
				// entries does not matter for the result.
				newInfo |= joinReferencesWith(inStateReferenceEntry, inStateCurrentReference, influenceMap);
			}
		}

		return newInfo;
	}

	/**
	 * Is called if incoming reference is already present in the current state. In this case, usually references are combined in a joined reference (that has no reference result relation, but an influence relation to
	 * the incoming and current node) or the previous reference is overwritten by the incoming one.
	 * @param inStateReferenceEntry Incoming reference
	 * @param inStateCurrentReference Reference of the incoming state for this entry
	 * @param influenceMap Map that tracks all influence relations between the references, see e.g. {@link TaintInfluenceMap#isInfluencedByAll(TaintGraphReferenceBase, Set)}
	 * @return True, if some relevant information was added, otherwise false
	 */
	private boolean joinReferencesWith(
			Map.Entry<String, TaintGraphReferenceBase> inStateReferenceEntry,
			TaintGraphReferenceBase inStateCurrentReference, TaintInfluenceMap influenceMap) {
		boolean newInfoFromInState = false;
		TaintGraphReferenceBase currentReference = getReferenceFor(inStateReferenceEntry.getKey());
		// An incoming reference without recorded influences gives no new information; at most it
		// is noted as an influence on the current reference, and the result stays false.
		if(!influenceMap.containsInfluenceOn(inStateCurrentReference)) {
			if(influenceMap.containsInfluenceOn(currentReference)) {
				influenceMap.getInfluencesOn(currentReference).add(inStateCurrentReference);
			}
		} else if(!currentReference.equals(inStateCurrentReference)
				&& !influenceMap.isInfluencedByAll(currentReference, influenceMap.getInfluencesOn(inStateCurrentReference))) {
			newInfoFromInState = true;
			// Only here is a fresh join reference created, so its influences are the union of both
			// sides.
			if(currentReference.getClass().equals(inStateCurrentReference.getClass())
					|| (TaintAnalysisUtils.isFieldOrReturnValueForField(currentReference)
					&& TaintAnalysisUtils.isFieldOrReturnValueForField(inStateCurrentReference))) {
				// Case 1: Both references have the same type (interesting case will be field)
				// Case 2: One is RETURN_VALUE_FIELD and the other one FIELD
				TaintGraphReferenceBase newReference = currentReference.cloneWithNewSSA(node.getId() + "_join", null);
				Set<TaintGraphReferenceBase> currentRefInfluences = influenceMap.getInfluencesOrEmpty(currentReference);
				if(currentRefInfluences.isEmpty() && currentReference.getType() == TaintGraphReferenceBase.EReferenceType.PARAMETER) {
					// A parameter without recorded influences is used itself as initial influence
					// for the joined reference, so that all relations work transitively
					currentRefInfluences = Collections.singleton(currentReference);
				}
				// Current influences are added before the incoming ones; both go into the same
				// set, so the order does not change the content.
				influenceMap.addInfluenceOn(newReference, currentRefInfluences);
				influenceMap.addInfluenceOn(newReference, influenceMap.getInfluencesOrEmpty(inStateCurrentReference));
				putReferenceFor(inStateReferenceEntry.getKey(), newReference);
			} else if(inStateCurrentReference.getType() == TaintGraphReferenceBase.EReferenceType.LOCAL) {
				putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
			}
		}
		return newInfoFromInState;
	}

	public UnmodifiableMap<String, TaintGraphReferenceBase> getUnmodifiableReferenceMap() {
		return CollectionUtils.asUnmodifiable(this.currentReferences);
	}

	public void putReferenceFor(String referenceName, TaintGraphReferenceBase reference) {
		this.currentReferences.put(referenceName, reference);
	}

	public boolean containsReferenceFor(String referenceName) {
		return this.currentReferences.containsKey(referenceName);
	}

	public TaintGraphReferenceBase getReferenceFor(String referenceName) {
		return this.currentReferences.get(referenceName);
	}

	/**
	 * Only values of type FIELD are kept; the cast relies on every FIELD reference being a
	 * TaintGraphField.
	 */
	public Set<TaintGraphField> getFieldReferences() {
		return currentReferences.entrySet().stream()
				.map(entry -> entry.getValue())
				.filter(reference -> reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD)
				.map(field -> (TaintGraphField) field)
				.collect(Collectors.toSet());
	}

	@Override
	public String toString() {
		return String.valueOf(this.currentReferences);
	}

	@Override
	public int hashCode() {
		// Method identifier is left out of equality and hash, so two states are equal when node
		// and references match.
		return Objects.hash(node, currentReferences);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}

		if(!(obj instanceof MethodTaintGraphGenerationAnalysisState)) {
			return false;
		}

		MethodTaintGraphGenerationAnalysisState other = (MethodTaintGraphGenerationAnalysisState) obj;

		return this.node.equals(other.node) && this.currentReferences.equals(other.currentReferences);
	}

	public Set<MethodCallReference> getMethodCallReferences() {
		// The cast relies on every METHOD_CALL_INPUT reference being a
		// MethodCallInputValueReference; references to the same call collapse into one set entry.
		return currentReferences.values().stream()
				.filter(key -> key.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT)
				.map(key -> (MethodCallInputValueReference)key)
				.map(MethodCallInputValueReference::getMethodCallReference)
				.collect(Collectors.toSet());
	}

	public int getCFGNodeId() {
		return this.node.getId();
	}
}

package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter.EParameterModifier;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the dataflow between all reachable RFC sources, writes to all referenced fields, returns and sinks in a
 * {@link #getInfluenceGraph()}. Additionally, contains a set of all potentially reachable influencing methods
 * {@link #influencingMethodIdentifiers}.
 */
@IndexValueClass
public class MethodTaintGraph implements Serializable {

	private static final long serialVersionUID = 1;

	/**
	 * The {@link TaintGraphReferenceBase}s of the influenced variables are used as keys into this map. The result is a
	 * set of influencing {@link TaintGraphReferenceBase}s.
	 * 
	 * Note: To make this data structure thread-safe, take care that influenceGraph keys are ALWAYS immutable.
	 */
	private final Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph;

	/** Identifiers of all potentially reachable influencing methods. */
	private final Set<String> influencingMethodIdentifiers = new HashSet<>();

	/** The timestamp of the commit this graph was built at. */
	private long timestamp;

	/** Identifier for the indexed method this graph belongs to. */
	private String methodIdentifier;

	/** Getter for the set of all indexed methods that could be reached from this method. */
	public Set<String> getInfluencingMethodIdentifiers() {
		// The live set is returned, so callers that modify it change this graph and its equality
		// in containsSameDataflowAs.
		return influencingMethodIdentifiers;
	}

	/** Getter for the DataFlow Graph mapping influenced to influencing references. */
	public Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluenceGraph() {
		return influenceGraph;
	}

	/**
	 * Add all identifiers of reachable methods in this graph.
	 */
	public void addInfluencingMethodIdentifiers(Collection<String> influencingMethodIdentifier) {
		influencingMethodIdentifiers.addAll(influencingMethodIdentifier);
	}

	/** Getter for identifier of the method this graph belongs to. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/**
	 * Create a {@link MethodTaintGraph} for the method with the given identifier from a copy of the given influence
	 * graph.
	 */
	public MethodTaintGraph(String methodIdentifier,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceGraph, long commitTimestamp) {
		CCSMAssert.isNotNull(influenceGraph);
		timestamp = commitTimestamp;

		// A null value set would later break closure building and filtering, so the constructor
		// rejects it and names the offending key.
		if (influenceGraph.containsValue(null)) {
			Map.Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> faultyEntry = influenceGraph.entrySet()
					.stream().filter(entry -> entry.getValue() == null).findAny().get();
			CCSMAssert.fail("TaintGraph initialized with " + faultyEntry.getKey() + " mapped to null.");
		}

		this.methodIdentifier = methodIdentifier;
		// The map is copied so later changes to the caller's map do not reach this graph; the key
		// and value objects are shared, not copied.
		this.influenceGraph = new HashMap<>(influenceGraph);
	}

	/**
	 * Removes all {@link EReferenceType#LOCAL} and {@link EReferenceType#METHOD_CALL_RETURN} references as well as
	 * fields, return values and parameters that are not final references from the given influence map.
	 * 
	 * This method resolves all dependencies an element and all references directly and indirectly influencing it.
	 * 
	 * Since the closures for the final references usually have the most elements, local variables should rarely appear
	 * in direct or indirect influences.
	 * 
	 */
	public static Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> clearLocalReferences(
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> originalTable,
			Map<String, TaintGraphReferenceBase> finalReferenceMap, Set<MethodCallReference> callsInMethod) {
		// All closures are built first, so each kept key is mapped to everything that reaches it
		// directly or through locals, not just its direct influences.
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> closuresMap = buildClosuresMap(originalTable,
				finalReferenceMap, callsInMethod);

		HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> newTable = new HashMap<>();

		for (Map.Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : closuresMap.entrySet()) {
			TaintGraphReferenceBase key = entry.getKey();
			// LOCAL and METHOD_CALL_RETURN keys are always dropped; FIELD, RETURN_VALUE and
			// PARAMETER keys survive only if they are values of finalReferenceMap; any other type
			// is kept.
			switch (key.getType()) {
			case LOCAL:
			case METHOD_CALL_RETURN:
				continue;
			case FIELD:
			case RETURN_VALUE:
			case PARAMETER:
				if (!finalReferenceMap.containsValue(key)) {
					continue;
				}
				break;
			default:
				break;
			}
			newTable.put(entry.getKey(), filterInfluences(finalReferenceMap, entry.getValue()));
		}

		return newTable;
	}

	/**
	 * Removes all influencing references that are not relevant for the exported data flow relationships.
	 * 
	 * Removes: {@link TaintGraphReferenceBase}s of type {@link EReferenceType#LOCAL},
	 * {@link EReferenceType#RETURN_VALUE} and {@link EReferenceType#SINK}, fields that are neither final nor initial,
	 * and {@link TaintGraphParameter}s that have a modifier of type {@link EParameterModifier#EXPORTING}.
	 */
	private static Set<TaintGraphReferenceBase> filterInfluences(Map<String, TaintGraphReferenceBase> finalReferenceMap,
			Set<TaintGraphReferenceBase> unfilteredInfluences) {
		return CollectionUtils.filterToSet(unfilteredInfluences, ref -> {
			switch (ref.getType()) {
			case LOCAL:
			case RETURN_VALUE:
			case SINK:
				return false;

			case FIELD:
				// A field influence is kept if it is a final reference or its SSA index is "init",
				// the value the field had on entry to the method.
				return finalReferenceMap.containsValue(ref) || ref.getSsaIndex().equals("init");
			case PARAMETER:
				// The cast relies on every PARAMETER reference being a TaintGraphParameter.
				return !((TaintGraphParameter) ref).hasAnyModifierOf(EParameterModifier.EXPORTING);

			default:
				return true;
			}
		});
	}

	/***
	 * Collects all influences of all final references.
	 * 
	 * @return a Map with every local reference and their influence closure
	 */
	private static Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> buildClosuresMap(
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> originalTable,
			Map<String, TaintGraphReferenceBase> finalReferenceMap, Set<MethodCallReference> callsInMethod) {
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> closuresMap = new HashMap<>(originalTable.size());

		// Final references go first; closures of all other keys and of call inputs are then taken
		// from closuresMap instead of being recomputed.
		for (TaintGraphReferenceBase finalReference : finalReferenceMap.values()) {
			getInfluenceClosure(finalReference, originalTable, closuresMap, new HashSet<>());
		}

		for (TaintGraphReferenceBase finalReference : originalTable.keySet()) {
			getInfluenceClosure(finalReference, originalTable, closuresMap, new HashSet<>());
		}

		for (MethodCallReference call : callsInMethod) {
			for (TaintGraphReferenceBase methodCallInfluence : call.getAllInfluencingParameters()) {
				getInfluenceClosure(methodCallInfluence, originalTable, closuresMap, new HashSet<>());
			}

			// Only the first element of each field pair, the input value, is resolved here.
			Set<MethodCallInputValueReference> inputFields = call.getFieldReferences().values().stream()
					.map(ImmutablePair::getFirst).collect(Collectors.toSet());
			for (TaintGraphReferenceBase methodCallInfluence : inputFields) {
				getInfluenceClosure(methodCallInfluence, originalTable, closuresMap, new HashSet<>());
			}
		}
		return closuresMap;
	}

	/**
	 * Returns the closure for a single {@link TaintGraphReferenceBase} if it is in {@code closuresMap}. Else, it is
	 * built recursively from the influences in {@code influenceMap}.
	 * 
	 * The results of the recursive calls are used to build larger closures and are therefore also stored in
	 * {@code closuresMap} before the method returns.
	 */
	private static Set<TaintGraphReferenceBase> getInfluenceClosure(TaintGraphReferenceBase reference,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> closuresMap,
			Set<TaintGraphReferenceBase> cycleBlocker) {
		// A reference already on the current recursion path contributes nothing, which ends cycles
		// such as a -> b -> a.
		if (cycleBlocker.contains(reference)) {
			return Collections.emptySet();
		}

		// If there is a closure for {@code reference} in the {@code closuresMap}, return it without recalculating it.
		if (closuresMap.containsKey(reference)) {
			return closuresMap.get(reference);
		}

		Set<TaintGraphReferenceBase> closure = new HashSet<>();
		Set<TaintGraphReferenceBase> directInfluences = influenceMap.get(reference);

		if (directInfluences == null) {
			// A reference with no entry is a leaf; it is not cached, so an empty result is
			// computed again each time.
			return Collections.emptySet();
		}

		for (TaintGraphReferenceBase influence : directInfluences) {
			closure.add(influence);

			// The influence is held in cycleBlocker only while its own subtree is explored, so it
			// can still appear again in other branches.
			cycleBlocker.add(influence);
			// Returns the influence closure of the current influence.
			// If the control flow is cyclic, the recursion is cut off by checking the cycleBlocker
			closure.addAll(getInfluenceClosure(influence, influenceMap, closuresMap, cycleBlocker));
			cycleBlocker.remove(influence);
		}

		// A closure computed while the cycle blocker cut a branch is cached as is and may lack
		// references reached only through that cycle, for example when a -> b -> a starts at a,
		// b's closure is cached without a.
		closuresMap.put(reference, closure);
		return closure;
	}

	/**
	 * Returns the {@link TaintGraphReferenceBase}s that directly influence the reference identified by the given
	 * {@link MethodCallReturnValueReference} in this method.
	 */
	public Optional<Set<TaintGraphReferenceBase>> getDirectReturnValueInfluences(
			MethodCallReturnValueReference returnValueReference) {
		Optional<TaintGraphReferenceBase> localReference = getLocalReferenceToCallReturnValue(returnValueReference);

		// An ASSIGNEE return value with no local counterpart means the callee never writes a
		// return value, so an empty set is a real answer, not an unknown.
		if (returnValueReference.getReturnValueType() == MethodCallReturnValueReference.EReturnParameterType.ASSIGNEE
				&& !localReference.isPresent()) {
			// this corresponds to a method call where the method body doesn't modify the returned value
			return Optional.of(Collections.emptySet());
		}

		if (!localReference.isPresent()) {
			return Optional.empty();
		}

		Set<TaintGraphReferenceBase> influences = influenceGraph.get(localReference.get());
		if (influences == null) {
			return Optional.empty();
		}

		// Only PARAMETER, FIELD, SOURCE and RFC_SOURCE influences are reported; locals, sinks and
		// other returns are dropped.
		return Optional.of(CollectionUtils.filterToSet(influences, influence -> EnumSet.of(
				TaintGraphReferenceBase.EReferenceType.PARAMETER, TaintGraphReferenceBase.EReferenceType.FIELD,
				TaintGraphReferenceBase.EReferenceType.SOURCE, TaintGraphReferenceBase.EReferenceType.RFC_SOURCE)
				.contains(influence.getType())));
	}

	/**
	 * Returns local reference corresponding to the the method call return value.
	 * 
	 * Use the provided MethodCallReturnValueReference to fetch the local representation from the graph.
	 */
	public Optional<TaintGraphReferenceBase> getLocalReferenceToCallReturnValue(
			MethodCallReturnValueReference returnValueReference) {
		TaintGraphReferenceBase localReference = null;
		switch (returnValueReference.getReturnValueType()) {
		case ASSIGNEE:
			localReference = getLocalReferenceToAssigneeReturnValue();
			break;
		case FIELD:
			localReference = getLocalReferenceToFieldReturnValue(returnValueReference);
			break;
		case RECEIVING:
		case NAMED:
		case CHANGING:
		case IMPORTING:
			localReference = getLocalReferenceToParameterReturnValue(returnValueReference);
			break;
		case UNNAMED:
			// A parameter id that is not an integer leaves the result empty instead of throwing.
			if (!StringUtils.isInteger(returnValueReference.getParameterId())) {
				break;
			}
			int parameterIndex = Integer.parseInt(returnValueReference.getParameterId());
			// The null localReference is passed in and returned unchanged when no parameter has
			// the index.
			localReference = getLocalReferenceToUnnamedParameter(localReference, parameterIndex);
			break;
		default:
			CCSMAssert.fail("unexpected callee return value reference type");
			break;
		}
		return Optional.ofNullable(localReference);
	}

	/**
	 * Returns local reference corresponding to a method parameter at the given parameter index if it exists in the
	 * graph.
	 */
	private TaintGraphReferenceBase getLocalReferenceToUnnamedParameter(TaintGraphReferenceBase localReference,
			int parameterIndex) {
		// If several PARAMETER keys share the index, findAny picks any one of them.
		Optional<TaintGraphParameter> parameterAtIndex = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.PARAMETER)
				.map(entry -> (TaintGraphParameter) entry)
				.filter(entry -> entry.getParameterIndex() == parameterIndex).findAny();
		if (parameterAtIndex.isPresent()) {
			localReference = parameterAtIndex.get();
		}
		return localReference;
	}

	/**
	 * Returns local return value reference corresponding to a method parameter with the given name if it exists in the
	 * graph.
	 */
	private TaintGraphReferenceBase getLocalReferenceToParameterReturnValue(
			MethodCallReturnValueReference returnValueReference) {
		Optional<TaintGraphReferenceBase> optionalLocalReturnValue = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.PARAMETER
						&& entry.getReferenceName().equals(returnValueReference.getParameterId()))
				.findAny();

		if (optionalLocalReturnValue.isPresent()) {
			return optionalLocalReturnValue.get();
		}
		return null;
	}

	/**
	 * Returns local return value reference corresponding to a class field reference if it exists in the graph.
	 */
	private TaintGraphReferenceBase getLocalReferenceToFieldReturnValue(
			MethodCallReturnValueReference returnValueReference) throws AssertionError {
		List<TaintGraphReferenceBase> localReferences = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.FIELD
						&& entry.getReferenceName().equals(returnValueReference.getParameterId()))
				.collect(Collectors.toList());

		if (localReferences.isEmpty()) {
			return null;
		} else if (localReferences.size() == 1) {
			return localReferences.get(0);
		} else {
			// A field is expected to appear at most once as a key; more than one breaks that rule.
			CCSMAssert.fail("found more than one reference to a field in a MethodTaintGraph");
			return null;
		}
	}

	/**
	 * Returns local return value reference corresponding to the the method call return value if it exists in the graph.
	 */
	private TaintGraphReferenceBase getLocalReferenceToAssigneeReturnValue() {
		Optional<TaintGraphReferenceBase> optionalLocalReturnValue = influenceGraph.keySet().stream()
				.filter(entry -> entry.getType() == EReferenceType.RETURN_VALUE).findAny();

		TaintGraphReferenceBase localReference;
		if (optionalLocalReturnValue.isPresent()) {
			localReference = optionalLocalReturnValue.get();
		} else {
			localReference = null;
		}
		return localReference;
	}

	@Override
	public String toString() {
		String taintGraphEntries = StringUtils
				.concat(influenceGraph.entrySet().stream().map(entry -> entry.toString()).collect(Collectors.toList()),
						"\n");

		return "\nTaintGraph for " + methodIdentifier + "\n" + taintGraphEntries + "\nInf: "
				+ influencingMethodIdentifiers;
	}

	/**
	 * Returns all {@link TaintGraphSink}s that contain the given {@link MethodCallInputValueReference} within their
	 * expression.
	 *
	 * @return set of sinks the given callInputReference is at least used in
	 */
	public Set<TaintGraphSink> getSinksDirectlyInfluencedBy(MethodCallInputValueReference callInputReference) {
		Set<TaintGraphSink> allSinks = influenceGraph.keySet().stream()
				.filter(key -> key.getType() == EReferenceType.SINK).map(key -> ((TaintGraphSink) key))
				.collect(Collectors.toSet());

		Set<TaintGraphSink> influencedSinks = new HashSet<>();
		for (TaintGraphSink sink : allSinks) {
			// Every key taken from the map is present, and the constructor rejects null values, so
			// get never returns null here.
			for (TaintGraphReferenceBase influence : influenceGraph.get(sink)) {
				if (callInputMatchesLocalReference(callInputReference, influence)) {
					influencedSinks.add(sink);
				}
			}
		}

		return influencedSinks;
	}

	protected static boolean callInputMatchesLocalReference(MethodCallInputValueReference callInputReference,
			TaintGraphReferenceBase localReference) throws AssertionError {
		switch (callInputReference.getInputValueType()) {
		case UNNAMED:
			// assuming a unnamed parameter in a call input reference is an integer
			int parameterIndex = Integer.parseInt(callInputReference.getParameterId());
			if (localReference.getType() == EReferenceType.PARAMETER) {
				TaintGraphParameter influenceParameter = (TaintGraphParameter) localReference;
				// An unnamed input only matches parameters with an IMPORTING or USING modifier at
				// the same index.
				return influenceParameter.hasAnyModifierOf(EParameterModifier.IMPORTING, EParameterModifier.USING)
						&& influenceParameter.getParameterIndex() == parameterIndex;
			} else {
				return false;
			}
		case NAMED:
			String parameterName = callInputReference.getParameterId();
			return localReference.getType() == EReferenceType.PARAMETER
					&& localReference.getReferenceName().equals(parameterName);
		case FIELD:
			String fieldName = callInputReference.getParameterId();
			return localReference.getType() == EReferenceType.FIELD
					&& localReference.getReferenceName().equals(fieldName);
		default:
			CCSMAssert.fail("unexpected callee return value reference type");
		}
		return false;
	}

	/**
	 * Returns the newest {@link TaintGraphReferenceBase} with the same name assuming an out-of-SSA-form. This method is
	 * commonly only called with field references.
	 */
	public TaintGraphReferenceBase getNewestOutputRefSSAof(String referenceName) {
		// This check scans all keys on every call, so each lookup costs two passes over the graph.
		CCSMAssert.isTrue(
				influenceGraph.keySet().stream().filter(key -> key.getReferenceName().equals(referenceName))
						.count() <= 1,
				"found more than one SSA for a given reference name in a MethodTaintGraph!");

		for (TaintGraphReferenceBase outputRef : influenceGraph.keySet()) {
			if (outputRef.getReferenceName().equals(referenceName)) {
				return outputRef;
			}
		}

		return null;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * If all data flow relevant fields are equal, returns true, even if the timestamp field is different.
	 */
	public boolean containsSameDataflowAs(MethodTaintGraph other) {
		if (other == null) {
			return false;
		}
		// The timestamp is left out on purpose so graphs rebuilt at another commit compare equal;
		// a null methodIdentifier on this graph throws.
		return this.methodIdentifier.equals(other.methodIdentifier)
				&& influenceGraph.equals(other.influenceGraph)
				&& influencingMethodIdentifiers.equals(other.influencingMethodIdentifiers);
	}

	public static MethodTaintGraph fromMap(String methodIdentifier,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> referenceMap, long commitTimestamp) {
		CCSMAssert.isNotNull(referenceMap);
		return new MethodTaintGraph(methodIdentifier, referenceMap, commitTimestamp);
	}

}

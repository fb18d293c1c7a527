package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * <p>Maps each {@link TaintGraphReferenceBase} (key map) to a set of influencing {@link TaintGraphReferenceBase}s (value set)</p>
 * <p>A reference has an influence on another one..
 * 	<ol>
 * 	     <li>if the value is assigned to the key reference under consideration, e.g. line 2 in <code>NumberIterator obj = new NumberIterator(); int x = solve(obj);</code></li>
 * 	     <li>or if the other reference has been used as a parameter to compute the value for that reference (using an other such parameter), e.g. local initialization in line 2</li>
 * 	</ol>
 * </p>
 */
class TaintInfluenceMap {
	/**
	 * key -> value1, value2, ...
	 * influences on key reference are [value1, value2, ...]
	 */
	private final Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> innerMap = new HashMap<>();

	/**
	 * True even if the recorded set is empty.
	 */
	boolean containsInfluenceOn(TaintGraphReferenceBase reference) {
		return innerMap.containsKey(reference);
	}

	/**
	 *
	 * @param reference Reference to check
	 * @param potentialInfluences all references that should influence this reference
	 * @return true, iff map knows about incoming influences for this reference and all other references incoming to other state reference are also influencing key reference
	 */
	boolean isInfluencedByAll(TaintGraphReferenceBase reference, Set<TaintGraphReferenceBase> potentialInfluences) {
		// An unknown reference is never influenced by anything, even by an empty set.
		if(containsInfluenceOn(reference)) {
			var influences = getInfluencesOn(reference);
			return influences.containsAll(potentialInfluences);
		}
		return false;
	}

	Set<TaintGraphReferenceBase> getInfluencesOn(TaintGraphReferenceBase reference) {
		// Returns null for an unknown reference and the live set otherwise, so callers that add to
		// it change the map.
		return innerMap.get(reference);
	}

	Set<TaintGraphReferenceBase> getInfluencesOrEmpty(TaintGraphReferenceBase currentReference) {
		// The empty default is immutable and is not stored in the map.
		return innerMap.getOrDefault(currentReference, Collections.emptySet());
	}

	void addInfluenceOn(TaintGraphReferenceBase reference, Set<TaintGraphReferenceBase> newInfluences) {
		// Merges into an existing set rather than replacing it; an empty newInfluences still
		// registers the key.
		var influences = innerMap.getOrDefault(reference, new HashSet<>());
		influences.addAll(newInfluences);
		innerMap.put(reference, influences);
	}

	/**
	 * Result always contains the given references themselves plus their direct influences.
	 */
	Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(Set<TaintGraphReferenceBase> references) {
		var influences = new HashSet<TaintGraphReferenceBase>();
		for(TaintGraphReferenceBase reference : references) {
			influences.addAll(getInfluencesRecursiveOn(reference));
		}
		influences.addAll(references);
		return influences;
	}

	/**
	 * Despite the name, only one level is followed: the reference itself plus its direct
	 * influences, e.g. a with {b} and b with {c} gives {a, b}.
	 */
	Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(TaintGraphReferenceBase reference) {
		var influences = new HashSet<TaintGraphReferenceBase>();
		influences.add(reference);
		influences.addAll(innerMap.getOrDefault(reference, Collections.emptySet()));
		return influences;
	}

	UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getUnmodifiableInnerMap() {
		return CollectionUtils.asUnmodifiable(innerMap);
	}
}

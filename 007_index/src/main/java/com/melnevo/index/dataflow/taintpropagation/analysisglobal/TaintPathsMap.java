package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Map-like collection to retrieve paths as in-between nodes based on key pairs
 * of start- and endpoint. Complete paths are computed on finalization and
 * cached.
 */
public class TaintPathsMap {

	/** True if the maxPathsBetweenStatements threshold was reached. */
	private boolean reachedPathsThreshold = false;

	/**
	 * Maps startpoint, endpoint pairs to a set of in-between paths.
	 */
	private final HashMap<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> pathsFromToMap = new HashMap<>();

	/**
	 * Maps start nodes to the key pairs starting in them.
	 */
	private final HashMap<TaintGraphReferenceBase, Set<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>>> startpointsLookup = new HashMap<>();

	/** All endpoints of added paths. */
	private final HashSet<TaintGraphReferenceBase> endpointsSet = new HashSet<>();

	/**
	 * Maximum number of paths per pair.
	 */
	private final int maxPathsBetweenStatements;

	public TaintPathsMap(int maxPathsBetweenStatements) {
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
	}

	/** Adds an empty path set for the given key if absent. */
	private void initializeIfAbsent (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey) {
		// A copy of the key is stored, so later changes to the caller's pair do not affect the
		// map.
		this.pathsFromToMap.putIfAbsent(new Pair<>(pathsKey), new HashSet<>());
	}

	public boolean containsKey (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey) {
		return this.pathsFromToMap.containsKey(pathsKey);
	}

	/**
	 * Cleaned map of complete paths, set once the map is finalized.
	 */
	private Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> cleanMapCache = null;

	public Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> finalizeAndGetCleanedUnmodifiableMap() {
		if (this.cleanMapCache != null) {
			return this.cleanMapCache;
		}
		// Starts are nodes that only appear first in a key and ends are nodes that only appear
		// second, so a node with both incoming and outgoing keys is neither.
		Set<TaintGraphReferenceBase> keyFirsts = this.pathsFromToMap.keySet().stream().map(key -> key.getFirst()).collect(Collectors.toSet());
		Set<TaintGraphReferenceBase> keySeconds = this.pathsFromToMap.keySet().stream().map(key -> key.getSecond()).collect(Collectors.toSet());
		Set<TaintGraphReferenceBase> pathStarts = CollectionUtils.differenceSet(keyFirsts, keySeconds);
		// Method call inputs are never treated as ends, even if no key leaves them.
		Set<TaintGraphReferenceBase> pathEnds = CollectionUtils.differenceSet(keySeconds, keyFirsts).stream().filter(reference -> reference.getType() != TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT).collect(Collectors.toSet());
		Set<List<TaintGraphReferenceBase>> completePaths = new HashSet<>();

		for (TaintGraphReferenceBase pathStart : pathStarts) {
			// A new aggregator per start means its cache is not shared between starts.
			TaintPathsAggregator aggregator = new TaintPathsAggregator(this.maxPathsBetweenStatements, this, pathEnds);
			completePaths.addAll(aggregator.getCompletePathsFromTo(pathStart));
			// Kept true once any aggregator hit its limit, so the flag can only go from false to
			// true.
			this.reachedPathsThreshold |= aggregator.reachedPathsThreshold;
		}
		/** Mapping the complete paths to their startpoint, endpoint keyPair. **/
		Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> completePathsMap = new HashMap<>();

		for (List<TaintGraphReferenceBase> completePath : completePaths) {
			// Complete paths are grouped by their first and last node; every complete path holds
			// at least the start and one end node, so both lookups are valid.
			completePathsMap.putIfAbsent(new Pair<>(completePath.get(0), CollectionUtils.getLast(completePath)), new HashSet<>());
			completePathsMap.get(new Pair<>(completePath.get(0), CollectionUtils.getLast(completePath))).add(completePath);
		}

		// Once set, this map is returned on every later call and addPath throws, so paths added
		// before the first call are the only ones ever used.
		this.cleanMapCache = Collections.unmodifiableMap(completePathsMap);
		return this.cleanMapCache;
	}

	void addPath(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> key, List<TaintGraphReferenceBase> path) {
		if (mapIsFinalized()) {
			throw new IllegalStateException("TaintPathsMap must not be edited after finalization.");
		}
		// Stored paths hold only in-between nodes; an empty path means the two key nodes are
		// directly linked.
		if (!path.isEmpty()) {
			CCSMAssert.isTrue(!path.get(0).equals(key.getFirst()), "Illegal path layout.");
			CCSMAssert.isTrue(!CollectionUtils.getLast(path).equals(key.getSecond()), "Illegal path layout.");
		}
		initializeIfAbsent(key);
		// The size is checked before adding, so a key can hold up to maxPathsBetweenStatements + 1
		// paths; for example with a limit of 2 the fourth add is the first one dropped.
		if (this.pathsFromToMap.get(key).size() > this.maxPathsBetweenStatements) {
			this.reachedPathsThreshold = true;
			return;
		}
		this.pathsFromToMap.get(key).add(path);
		// The lookup and end set are only updated for paths that were actually stored.
		this.startpointsLookup.computeIfAbsent(key.getFirst(), start -> new HashSet<>()).add(key);
		this.endpointsSet.add(key.getSecond());
	}

	void addPath(TaintGraphReferenceBase from, TaintGraphReferenceBase to, List<TaintGraphReferenceBase> path) {
		addPath(new Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>(from, to), path);
	}

	/**
	 * Joins node1, then tailNodes1, then tailNodes2; for example A with [B] and [C, D] gives [A,
	 * B, C, D].
	 */
	public static List<TaintGraphReferenceBase> createPath(TaintGraphReferenceBase node1, List<TaintGraphReferenceBase> tailNodes1, List<TaintGraphReferenceBase> tailNodes2) {
		List<TaintGraphReferenceBase> extensibleSinkPath = new ArrayList<>();
		extensibleSinkPath.add(node1);
		extensibleSinkPath.addAll(tailNodes1);
		extensibleSinkPath.addAll(tailNodes2);
		return extensibleSinkPath;
	}

	/**
	 * Prints statistics about the stored paths for debugging.
	 */
	public void printStatistics(PrintStream out) {
		out.println("PathsFromTo statistics: ");
		if (this.pathsFromToMap.isEmpty()) {
			out.println("\tempty");
			return;
		}

		out.println("\t " + this.pathsFromToMap.size() + " key pairs");

		Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> keyForLongestPath = null;
		int longestPath = 0;
		Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> keyForLargestSet = null;
		int largestSetOfPathsForOneKeyPair = 0;
		for (Map.Entry<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> entry : this.pathsFromToMap.entrySet()) {
			Set<List<TaintGraphReferenceBase>> paths = entry.getValue();

			if(paths.size() > largestSetOfPathsForOneKeyPair) {
				largestSetOfPathsForOneKeyPair = paths.size();
				keyForLargestSet = entry.getKey();
			}

			for (List<TaintGraphReferenceBase> path : paths) {
				if (path.size() > longestPath) {
					longestPath = path.size();
					keyForLongestPath = entry.getKey();
				}
			}
		}

		out.println("\tLargest set of paths for one pair: " + largestSetOfPathsForOneKeyPair);
		out.println("\t\tfor pair: " + keyForLargestSet);
		out.println("\tLongest path: " + longestPath);
		out.println("\t\tfor pair: " + keyForLongestPath);
	}

	/**
	 * Returns true if this map contains at least one path that leads to the given reference.
	 */
	public boolean containsPathsTo(TaintGraphReferenceBase reference) {
		return this.endpointsSet.contains(reference);
	}

	/**
	 * Maps each endpoint to the startpoints of the complete paths leading to it.
	 */
	public HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluenceMap() {
		HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap = new HashMap<>();
		// This call finalizes the map, so no paths can be added afterwards.
		for (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathsKey : finalizeAndGetCleanedUnmodifiableMap().keySet()) {
			influenceMap.putIfAbsent(pathsKey.getSecond(), new HashSet<>());
			influenceMap.get(pathsKey.getSecond()).add(pathsKey.getFirst());
		}
		return influenceMap;
	}

	/**
	 * Returns {@code true} if the maxPathsBetweenStatements threshold was reached
	 * while adding paths or while computing the complete paths in
	 * {@link #finalizeAndGetCleanedUnmodifiableMap()}.
	 */
	public boolean isPathsThresholdReached() {
		return this.reachedPathsThreshold;
	}

	/**
	 * Returns {@code true} after a call to {@link #finalizeAndGetCleanedUnmodifiableMap}.
	 */
	private boolean mapIsFinalized () {
		return this.cleanMapCache != null;
	}

	/**
	 * Returns the set of paths (inbetween the start- and endpoints of the key pair) from the map.
	 */
	public Set<List<TaintGraphReferenceBase>> getPathsFromTo(Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathKey) {
		// Returns null for a key that was never added; callers only pass keys taken from
		// getKeysStartingIn.
		return this.pathsFromToMap.get(pathKey);
	}

	public Set<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>> getKeysStartingIn(TaintGraphReferenceBase pathStart) {
		// The returned set is the live set stored in the lookup, not a copy.
		Set<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>> keys = this.startpointsLookup.get(pathStart);
		if (keys == null) {
			return Collections.emptySet();
		}
		return keys;
	}
}

package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Taint graph for a method that stores paths for the data flow nodes.
 */
@IndexValueClass
public class MethodTaintGraphWithPaths extends MethodTaintGraph {

    private static final long serialVersionUID = 1;
    /**
     * Pairs of (from, to) nodes are used as a key.
     * The resulting set contains all paths (= sequence of reference base nodes) from the first to the second node.
     */
    private final Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>, Set<List<TaintGraphReferenceBase>>> paths;

    /**
     * Constructs a new {@link MethodTaintGraphWithPaths} with a copy of the given paths.
     */
    public MethodTaintGraphWithPaths(String methodId,
                                     HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> taintGraph,
                                     Map<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>,
                                             Set<List<TaintGraphReferenceBase>>> paths, long commitTimestamp) {
        super(methodId, taintGraph, commitTimestamp);
        // The paths map is copied, while the sets and lists inside it stay shared with the caller.
        this.paths = new HashMap<>(paths);
    }

    /**
     * Constructs a new {@link MethodTaintGraphWithPaths} with no calculated paths.
     */
    public MethodTaintGraphWithPaths(String methodId,
                                     HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> taintGraph,
                                     long commitTimestamp) {
        super(methodId, taintGraph, commitTimestamp);
        this.paths = new HashMap<>();
    }

    /**
     * If the pair (from, to) is contained directly or indirectly in this graph (via all paths of the form from -> ...
     * -> to), it returns a set that contains all paths. Otherwise an empty set is returned
     */
    public Set<List<TaintGraphReferenceBase>> getPathsFromTo(TaintGraphReferenceBase from,
                                                             TaintGraphReferenceBase to) {
        // Pair is used as a map key, so its equality decides matches; a missing pair yields an
        // immutable empty set.
        return paths.getOrDefault(new Pair<>(from, to), Collections.emptySet());
    }

    /**
     * If the pair (from, to) is contained directly or indirectly in this graph (via all paths of the form from -> ...
     * -> to) returns true, otherwise it returns false
     */
    public Boolean containsPath(TaintGraphReferenceBase from, TaintGraphReferenceBase to) {
        return paths.containsKey(new Pair<>(from, to));
    }

    /**
     * Returns all paths from an input reference to all its sinks
     */
    public Set<List<TaintGraphReferenceBase>> getSinkPathsDirectlyInfluencedBy(
            MethodCallInputValueReference callInputReference) {
        Set<TaintGraphSink> allSinks = getInfluenceGraph().keySet().stream()
                .filter(key -> key.getType() == EReferenceType.SINK)
                .map(key -> ((TaintGraphSink) key))
                .collect(Collectors.toSet());

        Set<List<TaintGraphReferenceBase>> influencedSinkPaths = new HashSet<>();
        for (TaintGraphSink sink : allSinks) {

            ArrayList<TaintGraphReferenceBase> matchingInfluences = new ArrayList<>();
            // Sink keys come from the graph itself and their values are never null, so this get is
            // safe to iterate.
            for (TaintGraphReferenceBase influence : getInfluenceGraph().get(sink)) {
                // if the influence matches the call input, save it for further processing
                if (callInputMatchesLocalReference(callInputReference, influence)) {
                    matchingInfluences.add(influence);
                }
            }

            // Look for a path from the used parameter to this sink
            for (TaintGraphReferenceBase influence : matchingInfluences) {
                // Without a stored path, the influence flows straight into the sink and the path
                // holds only the sink, without the influence.
                if (containsPath(influence, sink)) {
                    influencedSinkPaths.addAll(getPathsFromTo(influence, sink));
                } else {
                    // Parameter is directly passed to the sink
                    influencedSinkPaths.add(Collections.singletonList(sink));
                }
            }
        }

        return influencedSinkPaths;
    }

    /**
     * Returns all paths that start at a source or an RFC source and end at a sink.
     * Paths between two other nodes are ignored.
     *
     * @return a map from (RFC)source-sink to all paths from the (RFC)source to the sink.
     */
    public Map<Pair<TaintGraphSourceBase, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> getTaintPaths() {
        HashMap<Pair<TaintGraphSourceBase, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths =
                new HashMap<>();
        for (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> key : paths.keySet()) {
            // Only use (RFC)Sources to Sinks
            if (EReferenceType.SOURCE_REFERENCE_TYPES.contains(key.getFirst().getType()) &&
                    key.getSecond().getType() == EReferenceType.SINK) {
                Pair<TaintGraphSourceBase, TaintGraphSink> castKey =
                        new Pair<>((TaintGraphSourceBase) key.getFirst(), (TaintGraphSink) key.getSecond());
                // The stored set is put in as is, so changing the result also changes this graph's
                // paths.
                taintPaths.put(castKey, paths.get(key));
            }
        }
        return taintPaths;
    }

    /**
     * Returns a non-redundant set of all sink-uniform paths.
     */
    public Set<? extends String> getUniformPathsOfSinks() {
        // Several sinks in one file collapse into one uniform path, which removes duplicates.
        return paths.keySet().stream()
                .filter(fromTo -> fromTo.getSecond().getType() == EReferenceType.SINK)
                .map(fromTo -> fromTo.getSecond().getLocation().getUniformPath())
                .collect(Collectors.toSet());
    }

}

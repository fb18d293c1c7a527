package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Computes paths within the graph an object belongs to and handles repeating
 * computations. Paths will be filtered and there are configuration setting.
 */
/* package */ class TaintPathsAggregator {

    /** True if the maxPathsBetweenStatements threshold was reached. */
    /* package */ boolean reachedPathsThreshold = false;
    private TaintPathsMap pathsFromToMap;
    private int maxPathsBetweenStatements;
    private Set<TaintGraphReferenceBase> pathEnds;

    /**
     * Used for cache purposes.
     */
    private final HashMap<TaintGraphReferenceBase, TreeSet<List<TaintGraphReferenceBase>>> completePathCache = new HashMap<>();

    /* package */ TaintPathsAggregator(int maxPathsBetweenStatements, TaintPathsMap pathsFromToMap,
                                     Set<TaintGraphReferenceBase> pathEnds) {
        this.pathsFromToMap = pathsFromToMap;
        this.maxPathsBetweenStatements = maxPathsBetweenStatements;
        this.pathEnds = pathEnds;
    }

    /**
     * Calculates all complete paths (from an assignment to an endpoint that goes
     * through the graph) that start in the given pathStart node. Uses and builds
     * the complete path cache. Never visits nodes in ignoreNodes.
     */
    private TreeSet<List<TaintGraphReferenceBase>> getCompletePathsFromTo(TaintGraphReferenceBase pathStart,
                                                                          Set<TaintGraphReferenceBase> ignoreNodes) {
        // Sorted by list order, so duplicate paths reached through different keys collapse into
        // one entry.
        TreeSet<List<TaintGraphReferenceBase>> completePaths = new TreeSet<>(CollectionUtils.getListComparator());
        // Iterate in a defined order so that the walk is deterministic.
        TreeSet<Pair<TaintGraphReferenceBase, TaintGraphReferenceBase>> startKeys = new TreeSet<>(
                CollectionUtils.getPairComparator());
        startKeys.addAll(pathsFromToMap.getKeysStartingIn(pathStart));
        CounterSet<TaintGraphReferenceBase> pathsPerEndCounter = new CounterSet<>();
        for (Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> startKey : startKeys) {
            // Skipping nodes already on the current walk keeps cycles in the graph from recursing
            // forever.
            if (ignoreNodes.contains(startKey.getSecond())) {
                continue;
            }
            // Direct paths are added even if the key's end node also has onward keys; a path end
            // can be both a target and a step.
            completePaths.addAll(getDirectPathsToEndNodes(pathStart, startKey));
            TreeSet<List<TaintGraphReferenceBase>> continuingPaths = null;
            // The cache is keyed only by node, not by the ignore set it was computed with, so a
            // cached result may differ from what a fresh walk with the current ignore set would
            // give.
            if (completePathCache.containsKey(startKey.getSecond())) {
                continuingPaths = completePathCache.get(startKey.getSecond());
            } else {
                // The current start joins the ignore set so the sub-walk never comes back through
                // it.
                continuingPaths = getCompletePathsFromTo(startKey.getSecond(),
                        // Union with singleton set and param set.
                        CollectionUtils.unionSet(Collections.singleton(pathStart), ignoreNodes));
                // The result is cached even when it is empty, so dead ends are not walked again.
                completePathCache.put((TaintGraphReferenceBase) startKey.getSecond(), continuingPaths);
            }
            for (List<TaintGraphReferenceBase> continuingPath : continuingPaths) {
                // One counter is shared across all start keys of this call, so the limit applies
                // per end node over every path leaving pathStart, not per key.
                completePaths.addAll(getCompletePaths(pathsPerEndCounter, startKey, continuingPath));
            }
        }

        return completePaths;
    }

    /**
     * Returns the paths from pathStart directly to the end node of the given key,
     * if that node is a path end.
     */
    private List<List<TaintGraphReferenceBase>> getDirectPathsToEndNodes(TaintGraphReferenceBase pathStart,
                                                                         Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> pathKey) {
        List<List<TaintGraphReferenceBase>> directPaths = new ArrayList<>();
        if (pathEnds.contains(pathKey.getSecond())) {
            for (List<TaintGraphReferenceBase> keyPath : pathsFromToMap.getPathsFromTo(pathKey)) {
                directPaths.add(TaintPathsMap.createPath(pathStart, keyPath,
                        Collections.singletonList(pathKey.getSecond())));
            }
        }
        return directPaths;
    }

    /**
     * Joins each stored path of startKey with one continuing path, counting paths per end node of
     * the continuing path and dropping those beyond maxPathsBetweenStatements.
     */
    private Set<List<TaintGraphReferenceBase>> getCompletePaths(
            CounterSet<TaintGraphReferenceBase> pathsPerEndCounter,
            Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> startKey,
            List<TaintGraphReferenceBase> continuingPath) {
        TreeSet<List<TaintGraphReferenceBase>> completePaths = new TreeSet<>(CollectionUtils.getListComparator());
        for (List<TaintGraphReferenceBase> storedPath : pathsFromToMap.getPathsFromTo(startKey)) {
            // The counter is raised before the check, so with a limit of 2 the third path to the
            // same end is the first one dropped.
            pathsPerEndCounter.inc(CollectionUtils.getLast(continuingPath));
            if (pathsPerEndCounter.getValue(CollectionUtils.getLast(continuingPath)) > maxPathsBetweenStatements) {
                reachedPathsThreshold = true;
                continue;
            }
            completePaths.add(TaintPathsMap.createPath(startKey.getFirst(), storedPath, continuingPath));
        }
        return completePaths;
    }

    /* package */ TreeSet<List<TaintGraphReferenceBase>> getCompletePathsFromTo(TaintGraphReferenceBase pathStart) {
        // Public entry starts with nothing ignored; each call on a new aggregator starts with an
        // empty cache.
        return getCompletePathsFromTo(pathStart, Collections.emptySet());
    }
}

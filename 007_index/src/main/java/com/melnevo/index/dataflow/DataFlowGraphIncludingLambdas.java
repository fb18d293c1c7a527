/*
 * Presents a control flow graph to data flow analyses as one graph that also walks into the lambda
 * graphs attached to its nodes. The constructor computes the extra edges once. Each node holding a
 * lambda gains that lambda's root as a successor, and each lambda's exit gains the top-level exit
 * as a successor. Predecessors are the inverse of these edges. getSuccessors and getPredecessors
 * append these extra edges after a node's own edges.
 */
package com.melnevo.index.dataflow;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Wrapper for {@link ControlFlowGraph} which yields an alternative successor/predecessor list including the lambdas' nodes.
 */
public class DataFlowGraphIncludingLambdas implements IDataFlowGraph {

    private final ControlFlowGraph cfg;

    /**
     * Extra edges keyed by source node. The predecessor map is built as their inverse, so the two
     * maps always agree.
     */
    private ImmutableListMultimap<ControlFlowNode, ControlFlowNode> crossLevelSuccessors;
    private ImmutableListMultimap<ControlFlowNode, ControlFlowNode> crossLevelPredecessors;

    public DataFlowGraphIncludingLambdas(ControlFlowGraph cfg) {
        this.cfg = cfg;

        ImmutableListMultimap.Builder<ControlFlowNode, ControlFlowNode> builder = ImmutableListMultimap.builder();
        collectCrossLevelDataflowPredecessors(builder, cfg.listDepthFirst(), cfg.getExitNode());

        this.crossLevelSuccessors = builder.build();
        this.crossLevelPredecessors = crossLevelSuccessors.inverse();
    }

    private static void collectCrossLevelDataflowPredecessors(ImmutableListMultimap.Builder<ControlFlowNode, ControlFlowNode> builder,
                                                             List<ControlFlowNode> graphNodes, ControlFlowNode topLevelExit) {
        // Walks breadth-first over all nodes, including the nodes of nested lambdas. seenNodes
        // keeps a node listed twice from adding duplicate edges.
        Deque<ControlFlowNode> nodesToProcess = new ArrayDeque<>(graphNodes);
        Set<ControlFlowNode> seenNodes = new HashSet<>();
        while (!nodesToProcess.isEmpty()) {
            ControlFlowNode node = nodesToProcess.pop();
            if (!seenNodes.add(node)) {
                continue;
            }

            for (ControlFlowGraph lambdaCfg : node.getLambdas()) {
                // Lambdas at any depth link their exit to the top-level exit, not to an enclosing
                // lambda's exit. Example: a node n holding lambda L gets the edges n to root(L)
                // and exit(L) to the exit of cfg.
                builder.put(lambdaCfg.getExitNode(), topLevelExit);
                builder.put(node, lambdaCfg.getRoot());

                nodesToProcess.addAll(lambdaCfg.listDepthFirst());
            }
        }
    }

    @Override
    public ControlFlowNode getEntry() {
        return cfg.getRoot();
    }

    @Override
    public ControlFlowNode getExit() {
        return cfg.getExitNode();
    }

    @Override
    public UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node) {
        return getAdjacentNodes(node, ControlFlowNode::getSuccessors, crossLevelSuccessors);
    }

    @Override
    public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
        return getAdjacentNodes(node, ControlFlowNode::getPredecessors, crossLevelPredecessors);
    }

    private static UnmodifiableList<ControlFlowNode> getAdjacentNodes(ControlFlowNode node, Function<ControlFlowNode, List<ControlFlowNode>> adjaceny,
                                                                      ListMultimap<ControlFlowNode, ControlFlowNode> crossLevelAdjacency) {
        Collection<ControlFlowNode> adjacentLambdaNodes = crossLevelAdjacency.get(node);
        List<ControlFlowNode> adjacentNodes;
        if (!adjacentLambdaNodes.isEmpty()) {
            // Copies the list only when extra edges exist, so the node's own list is never
            // modified. The node's own neighbours come first, so successors [a] plus lambda root r
            // give [a, r].
            adjacentNodes = new ArrayList<>(adjaceny.apply(node));
            adjacentNodes.addAll(adjacentLambdaNodes);
        } else {
            adjacentNodes = adjaceny.apply(node);
        }
        return CollectionUtils.asUnmodifiable(adjacentNodes);
    }
}

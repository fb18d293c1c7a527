/*
 * Pairs the shallow entities parsed for one element with the control flow graphs built from them.
 * Both lists are stored and returned as given.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

public class CfgConstructorResult {
    private final List<ControlFlowGraph> graphs;
    private final List<ShallowEntity> entities;

    public CfgConstructorResult(List<ShallowEntity> entities, List<ControlFlowGraph> graphs) {
        this.entities = entities;
        this.graphs = graphs;
    }

    public List<ShallowEntity> getEntities() {
        return entities;
    }

    public List<ControlFlowGraph> getGraphs() {
        return graphs;
    }
}

package com.melnevo.index.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Holds information about a Simulink model: its name and the sorted ids of all its blocks and Stateflow elements.
 */
@IndexValueClass
public class SimulinkModelInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String modelName;

	/**
	 * Holds block ids and Stateflow qualified names together; sorted once after construction.
	 */
	private final List<String> blockIds = new ArrayList<>();

	/** Constructor */
	public SimulinkModelInfo(SimulinkModel model) {
		this.modelName = model.getName();
		blockIds.addAll(
				CollectionUtils.map(
						SimulinkUtils.listBlocksDepthFirst(model, true, true),
						SimulinkBlock::getId));
		// Models without a Stateflow machine contribute only Simulink block ids.
		if (model.getStateflowMachine() != null) {
			for (StateflowChart chart : model.getStateflowMachine().getCharts()) {
				listChartElements(chart);
			}
		}
		// Sorting after all ids are added gives a stable order independent of traversal.
		Collections.sort(blockIds);
	}

	/** Stores all element ids for the chart and its children. */
	private void listChartElements(StateflowChart chart) {
		listNodes(chart, chart.getNodes());
		// Transitions are collected per chart, including those of subcharts reached through
		// listNodes.
		for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart)) {
			blockIds.add(transition.buildQualifiedName());
		}
	}

	/** Recursively stores the qualified names of all nodes. */
	private void listNodes(StateflowChart chart, Collection<StateflowNodeBase> nodes) {
		for (StateflowNodeBase node : nodes) {
			blockIds.add(node.buildQualifiedName());
			if (node instanceof StateflowState) {
				listNodes(chart, ((StateflowState) node).getNodes());
				// Subchart states hold their own chart, whose nodes and transitions are listed as
				// well as the state's direct child nodes.
				if (((StateflowState) node).isSubChart()) {
					listChartElements(((StateflowState) node).getSubViewer());
				}
			}
		}
	}

	/**
	 * @return Simulink model name
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * @return List of block ids
	 */
	public List<String> getBlockIds() {
		// Returns the internal list, so callers that modify it change this object.
		return blockIds;
	}

}

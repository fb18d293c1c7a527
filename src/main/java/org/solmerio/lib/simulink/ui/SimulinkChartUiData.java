package org.solmerio.lib.simulink.ui;

import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** The UI data of a Stateflow chart (or subchart): the nodes and transitions drawn in it. */
public class SimulinkChartUiData extends SimulinkUiDataBase {

	/** The nodes of the chart. */
	private final List<StateflowNodeUiData> nodes;

	/** The transitions of the chart. */
	private final List<StateflowTransitionUiData> transitions;

	/** Constructor. */
	public SimulinkChartUiData(StateflowChart chart) {
		super(nameOf(chart), qualifiedNameOf(chart));
		nodes = StateflowNodeUiData.createNodes(chart.getNodes());
		transitions = StateflowNodeUiData.createTransitions(chart.getTransitions());
	}

	/** Returns the name of the chart, falling back to its Stateflow ID. */
	private static String nameOf(StateflowChart chart) {
		String name = chart.getName();
		if (name == null) {
			return chart.getStateflowId();
		}
		return name;
	}

	/**
	 * Returns the qualified name of the chart: that of the chart block for a top-level chart, that of the state for a
	 * subchart.
	 */
	private static String qualifiedNameOf(StateflowChart chart) {
		if (chart.isSubviewer() && chart.getParent() instanceof StateflowState state) {
			return state.buildQualifiedName();
		}
		StateflowBlock block = chart.getStateflowBlock();
		if (block == null) {
			return chart.getStateflowId();
		}
		return block.buildQualifiedName();
	}

	/** Returns the nodes of the chart. */
	public List<StateflowNodeUiData> getNodes() {
		return nodes;
	}

	/** Returns the transitions of the chart. */
	public List<StateflowTransitionUiData> getTransitions() {
		return transitions;
	}
}

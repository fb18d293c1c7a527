package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** The Stateflow machine of a model: holds the charts and the machine-level data. */
public class StateflowMachine extends StateflowDeclContainerBase<SimulinkModel> {

	/** All charts of the machine, including subviewers (sub-charts). */
	private final List<StateflowChart> charts = new ArrayList<>();

	/** Constructor. */
	public StateflowMachine(String stateflowId, SimulinkModel model) {
		super(stateflowId);
		setParent(model);
	}

	/** Returns the model. */
	public SimulinkModel getModel() {
		return getParent();
	}

	/** Adds a chart to the machine. */
	public void addChart(StateflowChart chart) {
		charts.add(chart);
		chart.setMachine(this);
	}

	/** Returns all charts of the machine, without subviewers. */
	public UnmodifiableList<StateflowChart> getCharts() {
		return getCharts(false);
	}

	/** Returns the charts of the machine; subviewer charts (of sub-charts) only if requested. */
	public UnmodifiableList<StateflowChart> getCharts(boolean includeSubviewers) {
		if (includeSubviewers) {
			return CollectionUtils.asUnmodifiable(charts);
		}
		return CollectionUtils.asUnmodifiable(charts.stream().filter(chart -> !chart.isSubviewer()).toList());
	}
}

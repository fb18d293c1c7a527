package org.solmerio.lib.simulink.model.stateflow;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * A block (a subsystem with Stateflow content) showing a Stateflow chart: charts, MATLAB function blocks, truth
 * table blocks and state transition tables.
 */
public class StateflowBlock extends SimulinkBlock {

	/** The chart or {@code null} while not yet linked. */
	private @Nullable StateflowChart chart;

	/** Constructor. */
	public StateflowBlock(String name) {
		super(name);
	}

	/** Returns the chart shown by this block. */
	public @Nullable StateflowChart getChart() {
		return chart;
	}

	/** Links the chart and this block. */
	public void setChart(StateflowChart chart) {
		this.chart = chart;
		chart.setStateflowBlock(this);
	}
}

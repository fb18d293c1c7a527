package com.melnevo.index.simulink.analysis;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class for Simulink metrics.
 */
public abstract class SimulinkMetricAnalysisBase {

	/**
	 * The returned value is stored as the metric value for the model's path.
	 */
	public abstract Double calculateMetricValue(SimulinkModel model);

}

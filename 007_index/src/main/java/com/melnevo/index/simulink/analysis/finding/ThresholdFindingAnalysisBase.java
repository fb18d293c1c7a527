/*
 * Holds the yellow and red thresholds shared by threshold-based Simulink findings. setThresholds
 * must be called before analysis, since getThresholds asserts that they are present. Findings
 * built through setFindingProperties carry both threshold values.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A base class for Simulink findings with configurable thresholds.
 */
public abstract class ThresholdFindingAnalysisBase extends SimulinkFindingAnalysisBase {

	/** Warning and error thresholds */
	private NumericThresholds thresholds;

	/** Sets the thresholds */
	public void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	/** Returns the thresholds */
	protected NumericThresholds getThresholds() {
		// Fails with the given message when setThresholds was never called or was given null.
		CCSMAssert.isNotNull(thresholds, "No thresholds given in threshold-based SimulinkAnalysis.");
		return thresholds;
	}

	@Override
	protected void setFindingProperties(IndexFinding finding, Double value) {
		super.setFindingProperties(finding, value);
		// Reads the field directly rather than through getThresholds, so it relies on the
		// thresholds already having been set.
		finding.setProperty("Yellow Threshold", thresholds.getYellowThreshold());
		finding.setProperty("Red Threshold", thresholds.getRedThreshold());
	}
}

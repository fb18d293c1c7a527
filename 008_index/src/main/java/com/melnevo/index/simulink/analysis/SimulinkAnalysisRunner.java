package com.melnevo.index.simulink.analysis;

/**
 * Calculates Metrics and Findings for Simulink blocks and stores it into a
 * {@link com.melnevo.core.metrics.MetricsIndex}.
 * <p>
 * The metrics to analyze are configured by the {@value METRIC_CLASS_PARAMETER} parameter. See
 * {@link com.melnevo.index.configuration.SimulinkAnalysisConfigurationBase} for more details.
 */
public class SimulinkAnalysisRunner extends SimulinkAnalysisRunnerBase {

	/**
	 * Findings of this runner are stored and removed under this partition only, so other runners'
	 * findings stay untouched.
	 */
	private static final String FINDINGS_PARTITION = "simulink-checks";

	@Override
	protected SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(SimulinkFindingAnalysisBase analysisInstance) {
		// no analysis-specific configuration needed in the default implementation
		return analysisInstance;
	}

	@Override
	protected String getFindingsPartition() {
		// The same partition is used both for removing findings of deleted paths and for writing
		// new findings.
		return FINDINGS_PARTITION;
	}
}

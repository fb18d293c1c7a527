package com.melnevo.index.structure;

/** Base class of analyzers of the length of the longest statement list, i.e. the length of methods. */
public abstract class LongestStatementListAnalyzerBase extends ShallowParsedMetricAnalyzerBase {

	/** The metric identifier, which is also the finding group. */
	private static final String METRIC_NAME = "LSL";

	@Override
	protected String getMetricName() {
		return METRIC_NAME;
	}

	/** Returns the finding type id for the metric of this analyzer. */
	public static String getFindingTypeId() {
		return getFindingTypeId(METRIC_NAME);
	}
}

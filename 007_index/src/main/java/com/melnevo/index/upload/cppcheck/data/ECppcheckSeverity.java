package com.melnevo.index.upload.cppcheck.data;

/**
 * Severity levels for cppcheck errors. The order matters, as errors are sorted by severity.
 */
public enum ECppcheckSeverity {

	/**
	 * Declaration order sets the sort order of errors, so inserting or moving a constant reorders
	 * the generated rules.
	 */
	ERROR("Error"),
	/** Warnings are less safe than errors. */
	WARNING("Warning"),
	/** User-configurable warning messages. */
	STYLE("Style"),
	/** Performance warnings. */
	PERFORMANCE("Performance"),
	/** Portability warnings */
	PORTABILITY("Portability"),
	/** Configuration warnings */
	INFORMATION("Information"),
	/** Severity, which we don't support. */
	UNKNOWN(null);

	/**
	 * Group name used as the rule category; null for UNKNOWN.
	 */
	private final String analysisGroupName;

	ECppcheckSeverity(String analysisGroupName) {
		this.analysisGroupName = analysisGroupName;
	}

	public String getAnalysisGroupName() {
		return analysisGroupName;
	}

}
